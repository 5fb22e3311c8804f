/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, seeking, shuffle and repeat.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop undoes all of it, so service references and receivers are valid only between those two
 * calls. The playlist is either built straight from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio236282_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Service state reaches the UI through AudioServiceReceiver, and only
 * while the service is playing this activity's playlist. A per-row context menu sets ringtones
 * behind a permission chain, shares, shows track info through managed dialogs and manages cached
 * downloads.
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
import java.util.Vector;

/**
 * Serves as the click listener for the control bar and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so all three routes end in the methods below.
 */
public class Audio236282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean needServiceCompatLoad = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Keys 61 to 63 go into getPreferences (the activity-private store) in saveListPosition, and
	 * only the list position is read back, in restoreListPosition.
	 */
	private static final String SAVE_PLAYLIST_POS = "listIndex";
	private static final String SAVE_PLAYLIST_STATE = "playerState";
	private static final String SAVE_PLAYLIST_INDEX = "currentTrack";
	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
	 * after recreation.
	 */
	private static final String INSTANCE_ON_CREATE_FILTER_KEY = "GettingTrackInfo";
	private static final String INSTANCE_ALL_BAD_KEY = "LastBad7Html";
	private static final String INSTANCE_IS_STARTED_KEY = "StartProgressWhenActionReady";
	private static final String INSTANCE_REFRESH_AVAIL_KEY = "NeedRefreshAction";
	private static final String INSTANCE_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS_TEXT_KEY = "StatusText";
	/**
	 * Modes are stored under these keys by enum name() in the file from getPrefs and parsed with
	 * valueOf, so a stored name that no longer matches a constant makes loading throw
	 * IllegalArgumentException.
	 */
	private static final String SAVE_REPEAT_MODE = "REPEAT_MODE";
	private static final String SAVE_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String INSTANCE_SHOWING_INFO_KEY = "ShowingTrackInfo";
	private static final String INSTANCE_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String INSTANCE_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String INSTANCE_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String INSTANCE_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String INSTANCE_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String INSTANCE_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String INSTANCE_INFO_SCROLL_KEY = "TrackInfoScrollY";
	/**
	 * File name handed to the playlist manager for every load, save and expand request, so all
	 * three operate on the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio236282_playlist.json";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the ringtone flow.
	 */
	private static final int PICK_SETTINGS_REQUEST = 50;
	/**
	 * Managed-dialog ids for showDialog: 2 is the finished track-info dialog, 3 the progress
	 * dialog shown while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_JABLI_TRACK_INFO = 3;
	/**
	 * -1 means not yet set; onCreate fills it from LabelFormatter.getDefaultLabelId, and both
	 * share paths pass it to LabelFormatter.getLabel when they have no track text.
	 */
	int defaultAccentColor = -1;
	private int toolbarColor;
	/**
	 * pendingPermissionRequest holds the action code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingPermissionType the playlist row; both are -1 when nothing is pending. They outlive
	 * the confirmation dialog and the settings-screen round trip so the flow can resume there.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults until applyToolbarTheme sets them from the toolbar theme; activeColor tints the
	 * controls and "on" indicators, inactiveColor the "off" indicators.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceStarting is set as soon as a bind is
	 * requested so onStart does not bind a second time while one is pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheServiceBound;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play on start, taken from the launching intent's AutoPlayTrack extra; -1 means none.
	 * Whichever of onServiceConnected or refreshList acts first consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private TrackInfoLoader cacheItem;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the view is missing; it is saved in
	 * the Bundle and compared against the no_track string to decide whether to overwrite the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
	 * scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog, filled by showTrackInfo and saved and restored with the
	 * Bundle so that a recreated dialog can be refilled by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(DIALOG_JABLI_TRACK_INFO) and cleared
	 * when the result arrives or the lookup is cancelled. It is saved as a Parcelable, and
	 * onCreate treats its presence as a lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with an item's URI by isNewHtml; for a live stream whose URI equals this value,
	 * onPrepareDialog skips the network lookup and shows empty info at once.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList plays row 0; onCreate sets it to false
	 * and autoPlayTrack takes precedence over it.
	 */
	private boolean restorePending;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning means a spinner was requested before the menu existed and must be shown once
	 * it does; refreshAvailable decides whether the refresh item stays in the menu.
	 */
	private boolean refreshSpinning;
	private boolean refreshAvailable;
	/**
	 * True while the info dialog is up; OK and cancel clear it. It is saved in the Bundle, and
	 * when restored it makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Each tick flips the current-time view between visible and invisible, making the time blink
	 * while paused; AudioServiceReceiver starts it on Paused and stopBlink stops it and leaves the
	 * view visible.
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
	 * Polls the service position once a second; it reschedules itself only while the service
	 * reports playing, so a pause ends the loop until updateControls posts it again. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * On connect, reconciles playlists: if the service already holds a non-empty playlist that
	 * isSameAs ours, the activity adopts the service's object so index and state changes show in
	 * the list; if the service has none or an empty one, it receives ours.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// called when the service is bound to this activity
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();

			// Resumes the blinking time after reconnecting to a service that is paused on this
			// playlist.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
					else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// autoPlayTrack wins over restorePending; both are cleared so a later
					// refreshList does not start the same track again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						restorePending = false;
					}
					else if (restorePending) {
						playTrackAt(0);
						restorePending = false;
					}
				}
			}
			// Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};
	/**
	 * On connect, points the cache service at its current file and starts loading and merging this
	 * activity's own cache file; on disconnect the reference flags and cacheItem are dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// called when the service is bound to this activity
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoadAndMerge("Audio236282_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheItem = null;
		}

	};

	/**
	 * Second step of the ringtone flow. If storage write is already granted it runs
	 * setRingtoneFromItem at once and clears the pending pair; otherwise it asks for the
	 * permission, first through a rationale dialog when the system asks for one, using the action
	 * code as request code so onRequestPermissionsResult can map it back.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when the button
										// is pressed, which still holds the action code stored
										// above.
										ActivityCompat.requestPermissions(Audio236282.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Codes 1 to 3 mirror the context-menu group ids; any other code does nothing here but
			// still clears the pending pair.
			switch (type) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist, passing maxAge in milliseconds
	 * for the manager to judge the saved copy; callers pass 0 or one day (24 * 60 * 60 * 1000 =
	 * 86,400,000). The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.BelvoBex.Audio236282.PlaylistManager.action.LOAD",
				null, this, Audio236282_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds share text for an item. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its URI appended. With
	 * no title the URI alone is used, and a null item yields an empty label. The result always
	 * goes through the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem it) {
		String title = "";
		if (it != null) {
			String original = it.title;

			if (original != null && original.length() > 0) {
				String primary = original;
				String album = it.album;
				String artist = it.artist;
				String year = it.year;

				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				if (showAlbum || showArtist || showYear) {
					primary += " (";
					if (showAlbum) {
						primary += album;
						if (showArtist) {
							primary += ", " + artist;
						}
						if (showYear) {
							primary += ", " + year;
						}
					} else if (showArtist) {
						primary += artist;
						if (showYear) {
							primary += ", " + year;
						}
					} else if (showYear) {
						primary += year;
					}
					primary += ")";
				}
				boolean prependSpace = primary.length() > 0;
				if (it.isRemote()) {
					String secondary = it.uri;
					title = prependSpace ? primary + " " + secondary : primary + secondary;
				} else {
					title = primary;
				}
			} else {
				String secondary = it.uri;
				if (secondary != null && secondary.length() > 0) {
					title = it.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Receives the outcome of an info lookup: clears the task fields at once, then posts the
	 * dialog work to handler, which was created with the activity and so runs it on the activity's
	 * main looper.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					String shoutcast;
					removeDialog(DIALOG_JABLI_TRACK_INFO);
					// A null result or the TrackInfo2.empty() instance (compared by identity)
					// shows only the item's title and no stream statistics.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song title, the dialog title becomes the item
						// title, a blank line, then that song title.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator
							+ lineSeparator + info.getSongTitle() : item.title;
						shoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
										+ getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
										+ lineSeparator
										+ getString(
								R.string.metadata_max_listeners, info.maxListeners)
										+ lineSeparator
										+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Yes and No share one callback, which callers switch on by button; the cancel listener covers
	 * back-press and outside taps, which reach neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, callback)
			.setNegativeButton(android.R.string.no, callback)
			.setOnCancelListener(onCancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when isPlaying is true and the service
	 * is playing this playlist, play otherwise. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean bothOn = isPlaying && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (bothOn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (bothOn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks for
	 * the file at the path the cache service resolves.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From API 23 the write-settings permission is granted per app and checked with
	 * Settings.System.canWrite; before that it is an install-time permission, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		} else {
			hasPermission = true;
		}
		return hasPermission;
	}

	/**
	 * First step of the ringtone flow when settings cannot be written: stores the pending pair,
	 * and on Yes opens the system write-settings screen; the return lands in onActivityResult,
	 * which moves on to requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent pickerIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// This opens the write-settings page for the package com.BelvoBex.
								// It must match the application id, or the system page shows the
								// wrong app or none.
								pickerIntent.setData(Uri.parse("package:com.BelvoBex"));
								startActivityForResult(pickerIntent, PICK_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the playing track. Callers assign
	 * the field before calling, so the equals check compares the service's list with the new one.
	 * If the service's list is a different object for the same playlist, the playing index is
	 * carried over; if it is another playlist altogether the method returns without touching the
	 * service. With no service playlist the new list is handed over directly.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's index when the new list holds the same item there;
					// otherwise searches by item, then by URI. Example: service on row 3, the
					// reloaded list has that item at row 5, so indexOf returns 5 and the new
					// list's current index becomes 5.
					int playingTrackIndex = servicePlaylist.getCurrentIndex();
					if (playingTrackIndex == -1 || !newPlaylist.isValidIndex(playingTrackIndex) ||
						!AudioItem.areSame(newPlaylist.getItem(playingTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							playingTrackIndex = newPlaylist.indexOf(currentTrack);
							if (playingTrackIndex == -1) {
								playingTrackIndex =
									newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							playingTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingTrackIndex)) {
						newPlaylist.setCurrentIndex(playingTrackIndex);
					}
				}
				// The new list takes the service's playback state so rows render the right state
				// after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it; null or empty messages are ignored.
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

	/**
	 * Applies the mode to the activity's list and to the service's list. The service's list is
	 * reshuffled only when it does not already have the same order as ours, which covers the case
	 * where both fields hold one object already shuffled above. The mode is then saved to
	 * getPrefs, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// save shuffle mode for future playlists
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SAVE_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint to activeColor; every other
	 * mode resets the drawable and tints it inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (iv != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service and the activity's list, then saves the mode to getPrefs, which
	 * getRepeatMode reads first, so the saved mode also applies to playlists loaded later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// save repeat mode for future playlists
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SAVE_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon in the
	 * active tint, so it differs from OFF by color alone.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A foreground of -1 means derive it from the toolbar_theme attribute's text color; any other
	 * value is used as is. When that attribute is absent and -1 was passed, activeColor keeps its
	 * previous value. inactiveColor is derived from the themed icon color and falls back to
	 * activeColor. Shuffle and repeat start with the inactive tint and are recolored later by
	 * their update methods.
	 */
	@SuppressWarnings("ResourceType")
	private void applyToolbarTheme(int appBarLight) {
		if (appBarLight == -1) {
			int md_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (md_theme != 0) {
				appBarLight = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, md_theme));
				activeColor = appBarLight;
			}
		} else {
			activeColor = appBarLight;
		}
		inactiveColor = activeColor;
		int md_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (md_theme != 0) {
			inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, md_theme), activeColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for TYPE_RINGTONE only, that the device has a phone radio;
	 * each failure shows its own toast. On success SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent =
								new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)),
				Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types,
	 * which are the only values callers pass.
	 */
	private String getTypeName(int type) {
		int typeResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeResId);
	}

	/**
	 * The time views are found lazily and cached; onStop drops trackTitleView so the next call
	 * finds the view again.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the saved state and later
	 * comparisons still see the last title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the list's current index, takes the item from the adapter, hands the playlist to the
	 * service and sends a play intent carrying the row. Nothing is sent without a connected
	 * service or adapter item, though the index has already moved. If not bound, it binds and sets
	 * serviceStarting so onStart does not bind again; otherwise it refreshes the controls.
	 */
	private void playTrackAt(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play sends the list's current index, or 0 with no playlist, and player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
					startService(playIntent);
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
				// When the service is playing this playlist the service moves tracks; otherwise
				// only the local current index moves and the list is redrawn, so the highlighted
				// row changes without starting playback.
				if (isPlayingCurrent()) {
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
				if (isPlayingCurrent()) {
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
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing the new
				// mode in a toast.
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
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper, passing the key "material".
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236282_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int itemIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemIndex < 0) return;

		playTrackAt(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id carries its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id the row. The ringtone entry appears only on devices with a phone
	 * radio. A null item still gets a generic header and the other entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			int type;
			int itemLabelId;

			if (item != null) {
				menu.setHeaderTitle(item.title);
				type = 6;
				itemLabelId = R.string.audio_context_menu_track_info;
				menu.add(type, itemIndex, 0, itemLabelId);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneItem && isCellularPhone()) {
				type = 1;
				itemLabelId = R.string.audio_context_menu_ringtone;
				menu.add(type, itemIndex, 0, itemLabelId);
			}

			if (showNotificationItem) {
				type = 2;
				itemLabelId = R.string.audio_context_menu_notification_sound;
				menu.add(type, itemIndex, 0, itemLabelId);
			}

			if (showAlarmItem) {
				type = 3;
				itemLabelId = R.string.audio_context_menu_alarm_sound;
				menu.add(type, itemIndex, 0, itemLabelId);
			}

			if (showShareItem) {
				type = 4;
				itemLabelId = R.string.audio_context_menu_share;
				menu.add(type, itemIndex, 0, itemLabelId);
			}
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// continue to the storage-permission step; otherwise drop the pending request. The super
		// call runs for every request code.
		if (request == PICK_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest,
						pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AudioItem current;
		Intent intent = null;
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id carries the action and the item id carries the playlist index, as set in
		// onCreateItemContextMenu. Item id -1 means that no row is attached.
		switch (item.getGroupId()) {
			// Cases 1 to 3 run the same chain: the write-settings permission first, then storage
			// write, with the action code and row carried in the pending fields between steps.
			case 1: // ringtone
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2: // notification sound
				if (showNotificationItem) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3: // alarm sound
				if (showAlarmItem) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4: // share
				if (showShareItem) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// buildTrackLabel always wraps its text in the listening_to string,
							// and an empty result would fall back to the default label.
							String primary = buildTrackLabel(audioItem);
							String shareText = primary.length() == 0 ?
								getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultAccentColor))
								: primary;
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					current = playlist.getItem(index);
					if (current != null) {
						// Only records the item and shows the progress dialog; onPrepareDialog
						// starts the actual lookup.
						pendingItem = current;
						showDialog(DIALOG_JABLI_TRACK_INFO);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					current = playlist.getItem(index);
					if (current != null && current.isCacheable()) {
						if (!current.type.isLiveStream()) {
							Intent downloadIntent;
							// Separate request codes from IdGenerator keep the play and reload
							// PendingIntents distinct, since PendingIntent matching ignores extras
							// and an equal code could reuse an older intent.
							int rq = IdGenerator.next();

							Playlist currentPlaylist = this.playlist;
							String title2 = current.title;
							downloadIntent =
								new Intent("com.BelvoBex.audio.action.PLAY", null, this,
									AudioService.class);
							downloadIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
							downloadIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								downloadIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							downloadIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
								Audio236282_PlaylistManager.getPrefix());
							if (title2 != null && !title2.isEmpty()) {
								downloadIntent.putExtra("com.BelvoBex.extra.TITLE", title2);
							}
							// Also passes a PendingIntent that reloads the saved playlist file,
							// alongside the playlist id and manager prefix.
							Intent loadIntent =
								Audio236282_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);
							downloadIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, rq,
								downloadIntent, 0);
							if (playIntent != null) {
								// A bound cache service gets the download with the play
								// PendingIntent directly; otherwise the same request is sent as a
								// DOWNLOAD intent with the autoplay extras.
								if (audioCacheService != null) {
									audioCacheService.startDownload(current.uri, false, true,
										playIntent);
								} else {
									Intent cacheDownloadIntent = new Intent(
										"com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
									cacheDownloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", current.uri);
									cacheDownloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
									cacheDownloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheDownloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					current = playlist.getItem(index);
					if (current != null && current.isCacheable()) {
						if (!current.type.isLiveStream()) {
							// Plain download without autoplay, through the bound cache service or
							// else a DOWNLOAD intent.
							if (audioCacheService != null) {
								audioCacheService.download(current.uri);
							} else {
								intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.BelvoBex.extra.FROM_URI", current.uri);
								intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // cancel
				// Cancelling needs the bound cache service; with none the choice is silently
				// ignored.
				if (playlist != null && audioCacheService != null) {
					current = playlist.getItem(index);
					if (current != null) {
						audioCacheService.cancelDownload(current.uri);
					}
				}
				break;
			case 14: // play
			case 15: // playpodcast
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current row.
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // remove
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean remove = false;
					// For the current row the service is rewound to 0; in either branch the cached
					// size is reset to 0 when the cache service is bound, and the list is redrawn
					// only if something changed.
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						}
						remove = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						remove = true;
					}
					if (remove) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // clear
				if (playlist != null) {
					current = playlist.getItem(index);
					if (current != null) {
						if (audioCacheService != null) {
							// Deletes the cached copy through the bound service, or else sends a
							// DELETE intent.
							audioCacheService.deleteFromCache(current.uri);
						} else {
							intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.BelvoBex.extra.FROM_URI", current.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true; unknown groups and item id -1 went to super above.
		return true;
	}

	/**
	 * Order matters: the control stub must be inflated before buttons are looked up and listeners
	 * attached, and the Bundle must be read before the playlist branch, which depends on
	 * showingTrackInfo, the restored pending item and the restored flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio236282_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		ImageButton ib;
		ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean cacheIsLoading = false;

		if (defaultAccentColor == -1) {
			defaultAccentColor = LabelFormatter.getDefaultLabelId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(INSTANCE_ALL_BAD_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(
				INSTANCE_ON_CREATE_FILTER_KEY);
			// A restored pending item means a lookup was running; this forces a fresh playlist
			// load below.
			if (pendingItem != null) {
				cacheIsLoading = true;
			}
			trackInfoTitle = savedInstanceState.getString(INSTANCE_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(INSTANCE_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(
				INSTANCE_IS_STARTED_KEY);
			refreshAvailable = savedInstanceState.getBoolean(
				INSTANCE_REFRESH_AVAIL_KEY);
			playlistExpandable = savedInstanceState.getBoolean(
				INSTANCE_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		restorePending = false;
		// Only when the manager is neither loading nor expanding: an expandable list is loaded
		// from its saved file, else the list is built from the four resource arrays and shown at
		// once.
		if (!Audio236282_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio236282_track_types,
					R.array.Audio236282_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// Max age 0 when the info dialog or a pending lookup was restored, otherwise one
				// day (86,400,000 ms).
				loadPlaylist(showingTrackInfo || cacheIsLoading ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
					this);
				builder.folder = "Audio236282/playlist_11";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio236282_track_files,
					R.array.Audio236282_track_titles, R.array.Audio236282_track_descriptions,
					R.array.Audio236282_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, a recreated activity keeps the flags from the Bundle; a
			// fresh one computes them, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				refreshAvailable = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio236282_track_types, R.array.Audio236282_track_files);
			}
			if (Audio236282_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused; removeDialog discards the instance so
	 * the next showDialog builds a new one. Cancelling the progress dialog cancels the running
	 * lookup and clears pendingItem.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_JABLI_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_JABLI_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					View sv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title));
					}

					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					View av = trackInfoView.findViewById(R.id.artist_heading);
					sv = trackInfoView.findViewById(R.id.artist_line);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (sv != null) {
							sv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (sv != null) {
							sv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					av = trackInfoView.findViewById(R.id.album_heading);
					sv = trackInfoView.findViewById(R.id.album_line);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (sv != null) {
							sv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (sv != null) {
							sv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					av = trackInfoView.findViewById(R.id.year_heading);
					sv = trackInfoView.findViewById(R.id.year_line);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (sv != null) {
							sv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (sv != null) {
							sv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					av = trackInfoView.findViewById(R.id.shoutcast_heading);
					sv = trackInfoView.findViewById(R.id.shoutcast_line);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (sv != null) {
							sv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (sv != null) {
							sv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					av = trackInfoView
							.findViewById(R.id.description_heading);
					sv = trackInfoView.findViewById(R.id.description_line);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (sv != null) {
							sv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout; scrolling earlier
								// would be clamped to the not-yet-measured content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (sv != null) {
							sv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			// get track info
			case DIALOG_JABLI_TRACK_INFO:
				// Starting the lookup here means each showing starts a new task. A live stream
				// whose URI equals lastBadHtml skips the network and shows empty info.
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (isNewHtml(pendingItem.uri)) {
							final AudioItem item_ = pendingItem;
							StreamInfoTask2 newVar = new StreamInfoTask2(new Audio236282$16(this, item_));
							infoTask = newVar;
							newVar.execute(pendingItem.uri);
						}
						else {
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					}
					else {
						final AudioItem item_ = pendingItem;
						TrackInfoCallback listener = new Audio236282$17(this, item_);
						if (pendingItem.isAsset()) {
							AssetInfoTask task_ = new AssetInfoTask(listener);
							infoTask = task_;
							try {
								AssetFileDescriptor afd;
								String url = pendingItem.uri;
								// Asset paths are folder plus "/" plus the URI, e.g.
								// "Audio236282/playlist_11" and "a.mp3" give
								// "Audio236282/playlist_11/a.mp3"; without a playlist the default
								// folder is used.
								String folder = playlist != null ? playlist.folder : "Audio236282/playlist_11";
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								afd = getAssets().openFd(url);
								task_.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_JABLI_TRACK_INFO);
											Toast.makeText(
												Audio236282.this,
												getString(R.string.track_info_error_no_file,
													item_.uri),
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(pendingItem.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Audio236282$19(this));
					}
				}
				break;
		}
	}

	/**
	 * Share is forced into the toolbar or removed entirely. The refresh item is kept only when
	 * refreshAvailable, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info lookup and drops the item and service references so no late result
	 * works on a destroyed activity.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always answers with the "no current track" toast.
				Toast.makeText(Audio236282.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text (skipping the no_track
				// placeholder) plus the URI for remote items; without a service track it uses the
				// list's current row, and with nothing it uses the default label.
				String primary = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						primary = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (primary.length() > 0) {
							primary += " ";
						}
						primary += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					primary = buildTrackLabel(playlist.getCurrentItem());
				}
				String share = primary.length() == 0 ?
					getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultAccentColor))
					: primary;
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat entries count as handled only when a playlist exists; otherwise the item
				// falls through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first completely visible row (0 when none is), and with a playlist also its
	 * playback state name and current index, in the activity-private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVE_PLAYLIST_POS, firstPosition);
					if (playlist != null) {
						editor.putString(SAVE_PLAYLIST_STATE, playlist.playbackState.name());
						editor.putInt(SAVE_PLAYLIST_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem;

		// Checks the submenu entry matching the current modes so the radio group shows them; an
		// unknown repeat mode checks "off".
		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu shuffleModeMenu = submenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				submenuItem = shuffleModeMenu.findItem(shuffleMode ==
					Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu repeatModeMenu = submenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				submenuItem = repeatModeMenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermission; on a grant the saved row is used, a
		// denial only clears the pending pair, and both fields are cleared for every request code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * A named preference file, separate from the getPreferences store used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns SEQUENTIAL when nothing was saved and null only when the preferences object is null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (sp != null) {
			String shuffleModeName =
				sp.getString(SAVE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (sp != null) {
			String repeatModeName =
				sp.getString(SAVE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt(SAVE_PLAYLIST_POS, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	@Override
	public void onPause() {
		// The list position is saved whenever the activity leaves the foreground.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saved preferences win; because loadRepeatMode already defaults to OFF, the playlist, service
	 * and OFF fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	/**
	 * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, follows the manager's saved status: EXPANDED expands again, SAVED
		// reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio236282_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(INSTANCE_ON_CREATE_FILTER_KEY, pendingItem);
		}
		savedInstanceState.putString(INSTANCE_ALL_BAD_KEY, lastBadHtml);
		savedInstanceState.putBoolean(INSTANCE_SHOWING_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live view here, since trackInfoScrollY is otherwise
		// only updated when the dialog content is set.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(INSTANCE_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(INSTANCE_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(INSTANCE_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(INSTANCE_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(INSTANCE_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(INSTANCE_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(INSTANCE_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(INSTANCE_IS_STARTED_KEY, refreshSpinning);
		savedInstanceState.putBoolean(INSTANCE_REFRESH_AVAIL_KEY, refreshAvailable);
		savedInstanceState.putBoolean(INSTANCE_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(INSTANCE_STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service with its START action unless a bind already exists or is
		// pending, binds the cache service, and registers three local receivers; each receiver is
		// created once per start and nulled in onStop. updateControls then shows the disabled
		// state until the service connects.
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheServiceConnection hands it over.
		if (!cacheServiceBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.BelvoBex.Audio236282.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateControls();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio236282_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch color; the foreground is still passed on to
		// applyToolbarTheme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	/**
	 * Stores an empty template playlist carrying folder, modes and owner in the manager through a
	 * static setter, then sends EXPAND with the four resource-array ids and asks the manager to
	 * save afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio236282.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio236282_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio236282/playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio236282_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236282_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236282_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236282_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236282_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The playlist travels through the manager's static slot, not the intent, so it must be set
	 * before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio236282.PlaylistManager.action.SAVE", null,
			this, Audio236282_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio236282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and swaps the playlist afterwards, then restores the
	 * scroll position. With a connected service it runs a pending autoplay or restore, but plays
	 * only if the service is stopped or paused on another list. Example: autoPlayTrack 2 while
	 * paused on the same list starts nothing, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio236282));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			int index = -1;
			if (autoPlayTrack >= 0) {
				index = autoPlayTrack;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)
					) {
					playTrackAt(index);
				}
				autoPlayTrack = -1;
			} else if (restorePending) {
				index = 0;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)
					) {
					playTrackAt(index);
				}
			} else {
				return;
			}
			restorePending = false;
		}
	}

	private void updateControls() {
		// The seek bar is looked up again on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When the service is playing this playlist: enable seeking, set the range from the
			// duration, fill the title when missing or the placeholder, show position and total,
			// start polling if playing, and seek only on user drags. Otherwise every control
			// returns to its placeholder state.
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					position = audioService.getDuration();
					timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist isSameAs this activity's playlist.
	 */
	private boolean isPlayingCurrent() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		} else {
			return false;
		}
	}

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device without a
	 * phone radio.
	 */
	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the menu item present it expands the action view at once; otherwise refreshSpinning
	 * records the request, which onCreateOptionsMenu shows later and the Bundle carries across
	 * recreation.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Acts only once the time view is known, and forces it visible so a blink is never left in its
	 * hidden phase.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist rows in the background. A cached
	 * flag is cleared when caching is off or the file is gone; DOWNLOADED is promoted to cached if
	 * the file exists, else reset to NONE; QUEUED rows are downloaded when auto-download is on.
	 * With a service, stale PLAYING or STREAMING marks are stopped and the active row gets the
	 * service's state. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio236282 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			final Playlist playlistToSync = activity.playlist;

			boolean didSomething = false;
			if (playlistToSync != null && activity.audioCacheService != null) {
				boolean autoCache = CachePrefs.isCacheEnabled();
				boolean preCache = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, rows are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem playingItem = playingCurrent ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked on every row so cancelling in onStop ends the scan
					// early.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String itemUrl = item.uri;
						boolean isActiveItem = item.isSameAs(playingItem);
						if (activity.audioCacheService.containsItem(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.cached) {
								if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(itemUrl, false);
									didSomething = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUrl, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								didSomething = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (preCache && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!playingCurrent || !isActiveItem) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									didSomething = true;
								}
							}
						}
						if (playingCurrent && isActiveItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
								didSomething = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
								didSomething = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String itemUrl = item.uri;
						if (activity.audioCacheService.containsItem(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.cached) {
								if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(itemUrl, false);
								didSomething = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUrl, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								didSomething = true;
							}
						}
					}
				}
			}

			return didSomething;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean didSomething = (Boolean) result;
			// Redraws the list only when the scan changed something and was not cancelled.
			if (!isCancelled()) {
				if (didSomething) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Handles the manager's results. LOADED applies the saved modes to the loaded list, attaches
	 * it to the service, shows and saves it; NOT_LOADED falls back to expanding from resources;
	 * EXPANDED does the same without saving and hides the spinner; ERROR hides the spinner for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist; a service with no playlist also counts.
				boolean playingCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio236282_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving happens after the modes and service state were applied to the loaded
					// list.
					savePlaylist();
					if (playingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					if (audioService != null && isPlayingCurrent()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrent = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio236282_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.BelvoBex.Audio236282.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name, since valueOf throws for
				// anything else.
				String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so events
	 * from another list never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				// Expects the STATE extra to hold a PlaybackState name. Preparing and Playing show
				// the pause button and stop blinking, Stopped resets time and title, Paused starts
				// the blink; the list is then redrawn for every state.
				switch (AudioService.PlaybackState.valueOf(value)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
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
						stopBlink();
						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once updateControls has found the seek bar.
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a non-empty text arriving while stopped,
				// when the title is not the placeholder, is blanked so a stopped player shows no
				// track name.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

}
