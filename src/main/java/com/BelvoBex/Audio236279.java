/*
 * Runs an Android screen that lists an audio playlist, plays it through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays in onCreate or loaded and expanded by the Audio236279_PlaylistManager service,
 * which reports back through local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist reconciled with the one the audio service holds. Buttons, list taps and menus send
 * action intents to the audio service, and AudioServiceReceiver mirrors its state, position and
 * now-playing text in the control bar while the service plays this screen's playlist. Bindings and
 * receivers are set up in onStart and torn down in onStop.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter, so one instance handles taps on the player buttons,
 * on list rows and on row context menus. Most handlers only act when audioService is bound, and
 * several of them also require the service to be holding this screen's playlist.
 */
public class Audio236279 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/*  Identifiers used with requestPermissions()  */
	private static final int PERMISSION_REQUEST_SET_RINGTONE     = 1;
	/**
	 * These three codes serve both as request codes for requestPermissions and as the value stored
	 * in pendingRequestCode. The switches in checkSavePermission and onRequestPermissionsResult
	 * map each one back to the matching RingtoneManager type (ringtone, notification or alarm).
	 */
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM        = 3;
	/**
	 * Request code for the system write-settings screen opened through startActivityForResult.
	 * onActivityResult matches it and then resumes the stored ringtone operation.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS   = 50;

	/*	Context menu group identifiers	*/
	private static final int CONTEXT_GROUP_SET_RINGTONE      = 1;
	/**
	 * Group ids select the action in onContextItemSelected, while the item id of every context
	 * entry carries the playlist index of the row. Group 1 therefore means "set as ringtone" for
	 * whichever row's index is stored in the item id.
	 */
	private static final int CONTEXT_GROUP_SET_NOTIFICATION  = 2;
	private static final int CONTEXT_GROUP_SET_ALARM_SOUND   = 3;
	private static final int CONTEXT_GROUP_SHARE_LINK        = 4;
	private static final int CONTEXT_GROUP_WEB_TRACK_INFO    = 6;
	private static final int CONTEXT_GROUP_CACHE_AND_PLAY    = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD          = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD   = 13;
	private static final int CONTEXT_GROUP_SELECT_TRACK      = 14;
	private static final int CONTEXT_GROUP_PLAY_TRACK        = 15;
	private static final int CONTEXT_GROUP_PAUSE_TRACK       = 16;
	private static final int CONTEXT_GROUP_STOP_PLAYING      = 17;
	private static final int CONTEXT_GROUP_REMOVE_FROM_LIST  = 18;
	private static final int CONTEXT_REMOVE_FROM_CACHE       = 19;

	/**
	 * Ids passed to showDialog. The fetch dialog (3) starts the track-info lookup in
	 * onPrepareDialog, and when that lookup finishes it is replaced by the info dialog (2) through
	 * showTrackInfo.
	 */
	private static final int DIALOG_IS_TRACK_INFO = 2;
	private static final int DIALOG_IS_TRACK_FETCH = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so refresh, expansion
	 * and track-info state survive a configuration change.
	 */
	private static final String STATE_STRING_ID = "StatusText";
	private static final String STATE_HAS_TRACK_INFO_ID = "ShowingTrackInfo";
	private static final String STATE_NEED_REFRESH_ACTION_ID = "NeedRefreshAction";
	private static final String STATE_EXPANADABLE_PLAYLIST_ID = "PlaylistIsExpandable";
	private static final String STATE_START_WHEN_READY = "StartProgressWhenActionReady";

	/**
	 * Keys in the activity-private preferences written by saveScrollState. Within this class, only
	 * PREF_LIST_INDEX is read back, by restoreScrollPosition.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Intent extra read in onCreate into autoPlayTrack. A value of -1 or an absent extra means no
	 * track is auto-played.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

	private static boolean defaultEnabled = true;
	/**
	 * Shared across all instances because it is static; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static ActivityHelper parentResolver = new ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is read from the live view in
	 * onSaveInstanceState and applied again by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog. showTrackInfo fills them, onPrepareDialog shows each
	 * non-empty one in its section, and the bundle keeps them across rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While non-null it marks a fetch in progress: it is saved
	 * as "GettingTrackInfo", and onCreate treats it as open track info.
	 */
	AudioItem infoItem;
	/**
	 * The running info task. Cancelling the fetch dialog, onDestroy and showTrackInfo all clear
	 * it; the first two also cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream location recorded here is not fetched again: isNewHtml returns false for it, so
	 * onPrepareDialog shows empty live-stream info instead of starting StreamInfoTask2.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track lists must be expanded by the playlist manager rather than
	 * built in place. It gates loading in onCreate, re-expansion in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are available. It is
	 * consumed by onServiceConnected or refreshList, whichever first finds both.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
	 * replays it through showRefreshItem once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it only for playlists that the
	 * manager expands.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be shown. It is cleared by the dialog's OK and
	 * cancel handlers and is saved in the bundle.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader infoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to LabelFormatter.getLabel to build the fallback "listening to" text when sharing
	 * yields an empty message.
	 */
	int lastTrackId = -1;
	/**
	 * Operation and track index carried across the rationale dialog, the system settings screen
	 * and the permission result. -1 in both means nothing is pending, and every exit path resets
	 * them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the control bar. applyToolbarColors replaces both, and the shuffle and repeat
	 * indicators choose between them by mode.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested stops onStart from
	 * binding a second time before the connection arrives. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the row context-menu entries and the toolbar share action. They are checked
	 * both when the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility to apply on the next blink tick; the tick flips it after each use.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested through AUTO_PLAY_TRACK_KEY. It is played once when service and
	 * playlist are both ready and then set back to -1 so that reconnecting does not replay it.
	 */
	private int autoPlayTrack = -1;

	/*  Service connection just for access to the player status  */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// On connection the service is stored, the control bar is redrawn, the service's playlist
		// and the local one are reconciled, and any pending auto-play runs. A rebind after
		// onStop/onStart runs this whole sequence again.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Redrawn before reconciling, so the bar shows the service state as it was at
			// connection time; refreshPlaybackUi shows an empty, disabled bar unless the service
			// already holds an equal playlist.
			refreshPlaybackUi();

			// A service left paused on this playlist makes the elapsed time blink, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if ((audioService != null) && (isPlayingCurrentPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist with the same content replaces the local object, so
				// current index and order come from the service and the adapter shows that
				// instance. An empty or null service playlist receives the local one. A non-empty
				// service playlist with different content is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex is reset to 0 and auto-play is turned off on the service, as
						// in playTrack, so handing over a playlist here does not by itself change
						// what plays.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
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

				// An explicit track from the launching intent takes precedence over the generic
				// request for track 0. Both flags are cleared so neither fires again on a later
				// reconnection.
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

			// The indicators read the saved preferences first, so they show the stored modes even
			// before a playlist exists.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Unlike the audio connection, this callback does not check the service for null
			// before calling it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The current cache file is set before the merge is started, so the merge has its
			// target file in place when it begins.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoadAndMerge("Audio236279_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each timer tick flips currentTimeView between visible and invisible, producing the
		// paused blink; stopBlink stops the timer and forces the view back to visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Polls the service position into the seek bar and time text, then reschedules itself
		// after 1000 ms only while the service reports playing, so the loop ends on its own after
		// pause or stop. A position of -1 shows as "0:00".
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	}; //  progressUpdater

	/**
	 * Builds the share line for an item: the title followed by whichever of album, artist and year
	 * are present, then the URI for remote items, all wrapped in R.string.listening_to. For
	 * example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". An
	 * item without a title falls back to its URI alone, and a null item gives an empty
	 * description.
	 */
	private String getListeningToText(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";

					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}

					description += ")";
				}
				else {
					description = title;
				}

				// Remote items get their URI appended after a space, so the shared text points at
				// the stream itself.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				final String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, description));
	}

	/**
	 * The operation and index are stored first, so the rationale dialog and
	 * onRequestPermissionsResult can find them later. If storage write permission is already
	 * granted, the ringtone job starts at once; if no rationale is due, the system request is made
	 * directly; otherwise the user confirms first. The pending values are cleared only on the
	 * immediate path and on refusal, since the request path clears them in the result callback.
	 */
	private void checkSavePermission(final int operation, final int index) {
		pendingRequestCode = operation;
		pendingTrackIndex = index;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!shouldShow) {
				ActivityCompat.requestPermissions(this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
			}
			else {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is used as the request code, so
										// onRequestPermissionsResult receives the same operation
										// id that started the request.
										ActivityCompat.requestPermissions(Audio236279.this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
		}
		else {
			// Unknown operation codes start nothing, but still clear the pending state.
			switch (operation) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_SET_NOTIFICATION:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_SET_ALARM:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the given max age. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers expandPlaylist.
	 */
	private void refreshPlaylist(final long maxAge) {
		final Intent serviceIntent = new Intent("com.BelvoBex.Audio236279.PlaylistManager.action.LOAD", null, this, Audio236279_PlaylistManager.class);
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236279_playlist.json");
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Completes an info fetch: the task and item are cleared first, then the dialog work is posted
	 * to uiHandler so it runs on the handler's thread. The progress dialog is removed, the info
	 * texts are built, and the info dialog is shown. onPrepareDialog then copies these fields into
	 * the views.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		infoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_IS_TRACK_FETCH);
					// info is compared with TrackInfo2.empty() by reference, so only that exact
					// instance counts as "no stream data". With data, the title gains the stream's
					// song title after two line breaks, and the status, listener, peak, maximum
					// and bitrate lines fill the stream section.
					if ((info != null) && (info != TrackInfo2.empty())) {
						final String nl = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0 ?
								item.title + nl + nl + info.getSongTitle() : item.title);
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so those dialog sections are
					// hidden after any fetch.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_IS_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other
	 * mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling both when
	 * SHUFFLE is chosen. It then saves the mode under "PLAYLIST_MODE", which getShuffleMode reads
	 * before anything else. A null or empty message skips the toast, which is how the options-menu
	 * paths stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its order differs from the local list's
				// order, or when there is no local list. A list whose order already matches the
				// freshly shuffled local one is not shuffled a second time.
				if ((playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
	 * and differ only in tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color;

			switch (repeat) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then saves it under "REPEAT_MODE",
	 * where getRepeatMode looks first. The toast follows the same null-or-empty rule as
	 * setShuffleMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", repeat.name());
				prefEditor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// The same listener receives both yes and no, so callers tell them apart by switching on
		// whichButton. Back or outside taps go to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this playlist, so playback of another list leaves the play button
	 * showing. The buttons are looked up lazily, because onStop does not clear them but they may
	 * not be found yet.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean isPlaying = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cacheFileExists(final String fileName) {
		// A file counts as cached only when the cache service is bound, the name is non-empty and
		// the path from getFilePath exists on disk.
		return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& (new File(audioCacheService.getFilePath(fileName)).exists()));
	}

	private boolean isNewHtml(final String htmlLocation) {
		// True for any non-null location other than the last one recorded as bad; a null location
		// is never new.
		return ((htmlLocation != null) && (!htmlLocation.equals(lastBadHtml)));
	}

	/**
	 * Used when the app cannot write system settings. On "yes", the system screen for this package
	 * opens with request code 50; on return, onActivityResult re-enters checkSavePermission with
	 * the stored operation. "No" or cancel drops the pending request.
	 */
	private void requestSettingsPermission(final int operation, final int index) {
		pendingRequestCode = operation;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.BelvoBex"));
								startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/*  Keeps the current track of the service playlist when a newly loaded playlist replaces it  */
	private void syncWithServicePlaylist(final Playlist loaded) {
		if ((audioService != null) && (loaded != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Playlist.checkConsistency() is called before the comparisons below, so they run against
				// whatever state that reset leaves.
				Playlist.checkConsistency();
				// When the service holds a different object with the same content as the newly
				// loaded list, the service's current track is carried into the loaded list. When
				// the content differs, the method returns before anything is handed over, so the
				// service keeps its own playlist.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					// The service index is trusted only if it is valid in the loaded list and
					// points at the same item the service is playing; otherwise the playing item
					// is searched for, first as an item and then by URI. Example: service index 5
					// with a 4-item loaded list fails isValidIndex, and a match found at 2 makes 2
					// the loaded current index. With no match, the loaded index is left unchanged.
					int actualIndex = servicePlaylist.getCurrentIndex();

					if ((actualIndex == -1) || !loaded.isValidIndex(actualIndex) || (!AudioItem.areSame(loaded.getItem(actualIndex), audioService.getCurrentItem()))) {
						final AudioItem actualTrack = audioService.getCurrentItem();

						if (actualTrack != null) {
							actualIndex = loaded.indexOf(actualTrack);
							if (actualIndex == -1) {
								actualIndex = loaded.indexOfUri(actualTrack.uri);
							}
						}
						else {
							actualIndex = -1;
						}
					}
					if (loaded.isValidIndex(actualIndex)) {
						loaded.setCurrentIndex(actualIndex);
					}
				}
				// The loaded list takes the service's playback state, so rows can draw the playing
				// or paused state right away.
				loaded.playbackState = audioService.getState();
			}
			// A service without any playlist also receives the loaded one, with startIndex reset
			// to 0.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int accentColor) {
		// -1 means no accent was supplied, so the text color of the toolbar theme is used; if that
		// theme attribute is missing, activeColor keeps its earlier value. The inactive tint is
		// then derived from the same theme's icon color, or stays equal to the active tint.
		if (accentColor == -1) {
			final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				activeColor = accentColor;
			}
		}
		else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;
		final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		final TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(activeColor);
		}

		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// Shuffle and repeat start with the inactive tint here; updateModeIndicators later
			// recolors them by mode.
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
	}

	/**
	 * Runs its checks in order: storage mounted, playlist present, index valid, not a live stream,
	 * and a phone present unless the type is not a ringtone. Each failed check shows its own long
	 * toast. On success, the item, the playlist folder and the type go to SetRingtoneService,
	 * whose outcome broadcasts reach SetRingtoneReceiver.
	 */
	private void startSetRingtone(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony,
						// but a ringtone needs a phone.
						if ((hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
							final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local selection, then reads the item from the adapter at the same index, so
	 * adapter positions must match playlist indexes. Nothing is sent when the item or the service
	 * is missing. Otherwise the playlist is handed over and a play intent carrying TRACK_INDEX is
	 * started. When the service is not yet bound, it is bound with the same intent and the UI
	 * waits for onServiceConnected.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing titleView satisfies the first test in refreshPlaybackUi, so the title is
			// replaced with the service's now-playing text on the next refresh.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps a RingtoneManager type to its label for the toast messages. Any other value throws
	 * IllegalArgumentException, and startSetRingtone passes only the three handled types.
	 */
	private String getTypeLabel(final int type) {
		int messageId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return (getString(messageId));
	}

	private void setTrackTitle(final String title) {
		// The text is also kept in statusText, which is saved in the bundle and compared with the
		// no_track string when deciding whether to overwrite or blank the title.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Places a skeleton playlist with folder, source, modes and owner class in the manager's
	 * static slot. It then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file. Refresh progress is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.BelvoBex.Audio236279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio236279_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio236279/playlist_36";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio236279_PlaylistManager.setLoadedPlaylist(expander.build());
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236279_track_files);
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236279_track_titles);
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236279_track_descriptions);
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236279_track_types);
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236279_playlist.json");
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, then
	 * restores the saved scroll. Pending auto-play runs only with both playlist and service
	 * present, and only if the service is stopped, or paused on a different list. Example: a
	 * service paused on this same list keeps its position, while autoPlayTrack is still cleared so
	 * it will not fire later.
	 */
	private void refreshList() {
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236279));
		}
		else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no explicit track and no pending request there is nothing to consume, so
				// the flag reset below is skipped.
				if (!autoPlayPending) {
					return;
				}
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame))) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * An app-wide preferences file shared by every screen that opens it by this name. This differs
	 * from getPreferences, which holds this activity's scroll state.
	 */
	private SharedPreferences getAppPreferences() {
		return (getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * The saved preference wins. The playlist, the service and OFF are used only when
	 * loadRepeatPref returns null, which happens only when no preferences object is available,
	 * because a missing key already yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	/**
	 * Same order as getRepeatMode: the saved preference first, then the playlist, the service and
	 * SEQUENTIAL, with the fallbacks used only when no preferences object exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getAppPreferences();

		// A stored string that is not a RepeatMode constant name makes valueOf throw
		// IllegalArgumentException.
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getAppPreferences();

		// A stored string that is not a ShuffleMode constant name makes valueOf throw
		// IllegalArgumentException.
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Scrolls to the first fully visible row saved by saveScrollState, or to row 0 when nothing
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example for an empty list, and that is stored as 0. The playback state and current
			// index are saved alongside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_LIST_INDEX, index);

					if (playlist != null) {
						prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again when onStop has cleared it, then zeroes it and the elapsed time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingCurrentPlaylist() {
		// The gate for most UI updates: the service is bound, a local playlist exists, and the two
		// lists have the same content according to isSameAs.
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	private boolean canWriteSettings() {
		final boolean canWrite;

		// Before Android 6.0 (API 23) there is no runtime write-settings permission, so writing is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return (canWrite);
	}

	private boolean hasPhone() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
		// hides the ringtone option and blocks ringtone setting.
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Before the options menu exists, refreshItem is null, so the request is remembered in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * When the service is not playing this screen's playlist, the controls are reset to an empty,
	 * disabled state and the time text is shown steadily.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				// With a track loaded, the bar range is the duration and the position and both
				// time texts follow the service, where -1 is shown as "0:00". The progress poll
				// starts only while playing.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when no title view is cached, no
					// status is stored, or the status is the no_track string, so error text from
					// the service stays visible.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. It seeks only for user drags
				// while this playlist is still the one playing, but it updates the elapsed text
				// for any user drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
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
				return;
			}

			// The service is absent or playing another list, so the controls reset to the idle
			// state and the rows are redrawn without a highlighted track.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager receives the playlist through its static slot before the SAVE intent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.BelvoBex.Audio236279.PlaylistManager.action.SAVE", null, this, Audio236279_PlaylistManager.class);
		serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236279_playlist.json");
		Audio236279_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indexes, such as a row position that is no longer valid, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries are added only for a valid index. Each entry uses its action as group id and the row
	 * index as item id, which onContextItemSelected decodes. Track info needs a non-null item, and
	 * the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_WEB_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(CONTEXT_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE_LINK, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio236279_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	public String [] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected boolean isParentReachable() {
		return (parentResolver.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkSavePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Unlike playTrack, this path leaves the service's auto-play flag untouched
					// and does not bind when the service is missing.
					startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the playlist row index set in onCreateItemContextMenu, and -1 falls
		// straight to the superclass. Recognised groups return true even when their checks fail
		// and nothing is done.
		final int index = item.getItemId();

		if (index != -1) {
			boolean refresh = false;

			switch (item.getGroupId()) {
				case CONTEXT_GROUP_WEB_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// Only the item is recorded and the progress dialog shown;
							// onPrepareDialog for DIALOG_IS_TRACK_FETCH starts the matching fetch
							// task.
							infoItem = audioItem;
							showDialog(DIALOG_IS_TRACK_FETCH);
						}
					}
					break;

				case CONTEXT_GROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						// The write-settings check comes before the storage permission: with
						// settings allowed the storage check runs now, otherwise the settings
						// screen is offered and onActivityResult resumes the chain.
						if (canWriteSettings()) {
							checkSavePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
						}
						else {
							requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
						}
					}
					break;

				case CONTEXT_GROUP_SET_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkSavePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
						}
						else {
							requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
						}
					}
					break;

				case CONTEXT_GROUP_SET_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkSavePermission(PERMISSION_REQUEST_SET_ALARM, index);
						}
						else {
							requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
						}
					}
					break;

				case CONTEXT_GROUP_SHARE_LINK:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						String message;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								message = getListeningToText(audioItem);
								// An empty share line falls back to the formatted label for
								// lastTrackId.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, LabelFormatter.getLabel(this, lastTrackId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else {
							final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case CONTEXT_GROUP_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						// Only cacheable, non-live items can be downloaded for playback. The play
						// request is wrapped in a PendingIntent so it can be fired after the
						// download, and it carries the index, playlist id, manager prefix, title
						// and a nested PendingIntent that reloads the playlist JSON.
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
							// Android matches PendingIntents by request code and intent identity
							// but not extras, and with flags 0 it returns the existing one. A
							// fresh IdGenerator value for each PendingIntent keeps a later request
							// from reusing older extras.
							final int requestCode = IdGenerator.next();
							final Playlist source = playlist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
							if (source != null) {
								playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", source.id);
							}
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio236279_PlaylistManager.getPackagePrefix());
							if ((title != null) && (!title.isEmpty())) {
								playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
							}
							final Intent loadIntent = Audio236279_PlaylistManager.createLoadIntent(this, "Audio236279_playlist.json");
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingIntent != null) {
								// A bound cache service receives the request directly; otherwise
								// the same request is sent as a DOWNLOAD intent carrying the URI,
								// the auto-play flag and the PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
									intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					break;

				case CONTEXT_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
							// Same bound-or-intent split as above, but without auto-play, so the
							// file is only fetched.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;

				case CONTEXT_GROUP_CANCEL_DOWNLOAD:
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case CONTEXT_GROUP_SELECT_TRACK:
				case CONTEXT_GROUP_PLAY_TRACK:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_GROUP_PAUSE_TRACK:
					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track, so these entries on other rows do nothing.
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_GROUP_STOP_PLAYING:
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_GROUP_REMOVE_FROM_LIST:
					if ((audioService != null) && (playlist != null)) {
						// For the playing row, the track is rewound; for any row with the cache
						// service bound, the cached size is set to 0 and the rows are redrawn.
						// Without the cache service a non-playing row is left as it is.
						boolean isPlaying = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));

						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(index), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(index), 0);
							refresh = true;
						}

						if (refresh) {
							final RecyclerView.Adapter adapter = playlistView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_REMOVE_FROM_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else {
								audioCacheService.deleteFromCache(audioItem.uri);
							}
						}
					}
					break;

				default:
					return (super.onContextItemSelected(item));
			}

			return (true);
		}

		return (super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters here: the control bar is inflated before its buttons are looked up, and
		// saved state is read before the playlist source is chosen, because the load age depends
		// on hasTrackInfo. Colors are applied last, once all views exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio236279_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which keeps the id given in the control layout on the inflated
			// view.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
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

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean hasTrackInfo;

		if (savedInstanceState != null) {
			hasTrackInfo = savedInstanceState.getBoolean(STATE_HAS_TRACK_INFO_ID);
			showingTrackInfo = hasTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch interrupted by recreation counts as open track info, which makes the reload
			// below use a max age of 0.
			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATE_STRING_ID);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(STATE_START_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION_ID);
			playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANADABLE_PLAYLIST_ID);
		}
		else {
			hasTrackInfo = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, expandable playlists are requested from it and simple ones are
		// built at once from the resource arrays. If it is busy, the result will arrive by
		// broadcast, so only the flags are set and the refresh progress is shown while expanding.
		if (!Audio236279_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio236279_track_types, R.array.Audio236279_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// 86400000 is passed as the max age when no track info is open or being fetched;
				// with track info involved, 0 is passed.
				refreshPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio236279/playlist_36";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio236279_track_files, R.array.Audio236279_track_titles,
						R.array.Audio236279_track_descriptions, R.array.Audio236279_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only on a fresh start, because a recreated screen already restored these flags
				// from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio236279_track_types, R.array.Audio236279_track_files);
			}

			if (Audio236279_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_IS_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_IS_TRACK_FETCH:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(DIALOG_IS_TRACK_FETCH);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveScrollState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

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

			case R.id.share: {
				String message = "";

				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && (currentItem.isRemote())) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = getListeningToText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, LabelFormatter.getLabel(this, lastTrackId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}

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

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are saved on every pause, so
		// restoreScrollPosition has a recent value.
		saveScrollState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_IS_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (text != null) {
					text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted because the text was only just set and has no
							// layout yet, so an immediate scrollTo would have nothing to scroll.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_IS_TRACK_FETCH) {
			final AudioItem item = infoItem;

			if (item != null) {
				// A live stream whose location is not recorded as bad is queried with
				// StreamInfoTask2; a known bad one goes straight to showTrackInfo with empty info,
				// which skips the network.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						infoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new Audio236279$16(this, item));
						infoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				infoItem = item;
				TrackInfoCallback listener = new Audio236279$17(this, item);

				// Asset items are read from the app's assets under the playlist folder, or the
				// default folder without a playlist. Example: folder "Audio236279/playlist_36" and
				// uri "x.mp3" open "Audio236279/playlist_36/x.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String fileName = item.uri;
						String folder = (playlist != null ? playlist.folder : "Audio236279/playlist_36");

						if ((folder != null) && (!"".equals(folder))) {
							fileName = folder + "/" + fileName;
						}

						task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
						return;
					}
					catch (final IOException exc) {
						exc.printStackTrace();
						infoTask = null;
						infoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_IS_TRACK_FETCH);
									Toast.makeText(Audio236279.this, R.string.unknown_track_info_media, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Any other item is queried by its URI with StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			if (uiHandler != null) {
				// With no pending item, a runnable is posted to the handler instead of starting a
				// task.
				uiHandler.post(new Audio236279$19(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		MenuItem playItem = null;

		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int action = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				playItem = shuffleSubMenu.findItem(action);
				if (playItem != null) {
					playItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int action = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						action = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						action = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				playItem = repeatSubMenu.findItem(action);
				if (playItem != null) {
					playItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String [] permissions, final int [] grantResults) {

		// A grant of the first result starts the stored operation for pendingTrackIndex. An empty
		// result array, as happens when the request is interrupted, counts as a denial. The
		// pending state is cleared after every result, including unknown codes handled by the
		// superclass.
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-checked: an EXPANDED status expands again, and a SAVED
		// status reloads the saved file with the same max age onCreate uses.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio236279_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean(STATE_HAS_TRACK_INFO_ID, showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the last stored offset, if any, stays in the field and is not written to the bundle.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View infoScrollView = trackInfoView.findViewById(R.id.scrollview);

			if (infoScrollView != null) {
				trackInfoScrollY = infoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean(STATE_START_WHEN_READY, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION_ID, needRefresh);
		outState.putBoolean(STATE_EXPANADABLE_PLAYLIST_ID, playlistExpandable);
		outState.putString(STATE_STRING_ID, statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service once (bindRequested blocks a second bind until onStop clears
		// it), binds the cache service, and registers the three local receivers when they are not
		// registered yet. The final refresh usually runs before the connection arrives, so the bar
		// starts idle until onServiceConnected redraws it.
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.BelvoBex.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.BelvoBex.Audio236279.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if ((playlistExpandable) && !(Audio236279_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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

		titleView = null;
		seekBar = null;

		hideRefreshItem();
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(final int titleColor, final int accentColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*  Must be public for subclasses  */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (    ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action))
					|| ("com.BelvoBex.SetRingtoneService.ERROR".equals(action))) {
				//  No action is taken on these broadcasts
			}
		}
	} //  class SetRingtoneReceiver

	/*  Must be public for subclasses  */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean wasPlaying = true;

			if ("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying becomes false when there is no service, or when the service holds a
				// non-null playlist with different content. A service with no playlist leaves
				// wasPlaying true, so the new list is handed to it below.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
					wasPlaying = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio236279_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (wasPlaying) {
						// wasPlaying true implies audioService was non-null when it was computed,
						// which is why this line has no null check.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
			}
			else if ("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.BelvoBex.Audio236279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
					wasPlaying = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio236279_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.BelvoBex.Audio236279.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// The STATUS extra must be a PlaylistStatus constant name, because valueOf
					// throws on any other string.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	} //  class PlaylistManagerReceiver

	/*  Must be public for subclasses  */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	} //  class AudioCacheServiceReceiver

	/*  Must be public for subclasses  */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name, because valueOf throws
				// on null or any other string. Preparing and Playing show pause and stop the
				// blink, Stopped resets the bar, and Paused shows play and blinks. Every state
				// change ends with a redraw of the rows.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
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
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						// On stop, a real title is blanked while the no_track text is kept, the
						// same rule the now-playing branch applies below.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped blanks a shown real title instead of replacing it.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	} //  class AudioServiceReceiver

	/*  Brings the cache states of the playlist items in line with the cached files and the player  */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * All state is read through owner, which must be set before execute; the list and both
		 * services are read from the background thread.
		 */
		Audio236279 owner;

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean modified = false;
			final Playlist source = owner.playlist;

			if ((source != null) && (owner.audioCacheService != null)) {
				boolean keep = CachePrefs.isCacheEnabled();
				boolean autoCache = CachePrefs.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, every item is compared with an empty
					// item, so sameTrack is false and no row is given a live status.
					AudioItem trackInfo = (isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int size = owner.playlist.size();

					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem itemInfo = owner.playlist.getItem(i);

						if (itemInfo != null) {
							final String uri = itemInfo.uri;
							final boolean sameTrack = itemInfo.isSameAs(trackInfo);

							if (owner.audioCacheService.containsItem(uri)) {
								final CacheItem itemCache = owner.audioCacheService.getCacheItem(uri);

								if (itemCache.cached) {
									// Example: a cached entry with keep-cache off is unflagged
									// even when its file still exists; with keep-cache on, it is
									// unflagged only when the file is gone.
									if (!(keep && owner.cacheFileExists(itemCache.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								}
								else if (itemCache.state == CacheItem.CacheState.DOWNLOADED) {
									if (keep && owner.cacheFileExists(itemCache.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState state = itemCache.state;
								// Queued entries are downloaded only when auto-download is on and
								// the item is cacheable and not live. The other branch marks an
								// entry STOPPED when it still claims PLAYING or STREAMING but is
								// not the service's current track.
								if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
									if (itemInfo.isCacheable() && (!itemInfo.type.isLiveStream())) {
										owner.audioCacheService.download(itemInfo.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& ((!isCurrent) || (!sameTrack))) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, and PAUSED when paused. A stopped service leaves the
							// entry's status unchanged.
							if ((isCurrent) && (sameTrack)) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else {
					int size = owner.playlist.size();

					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem itemInfo = owner.playlist.getItem(i);

						if (itemInfo != null) {
							final String uri = itemInfo.uri;

							if (owner.audioCacheService.containsItem(uri)) {
								final CacheItem itemCache = owner.audioCacheService.getCacheItem(uri);

								if (itemCache.cached) {
									if (keep && owner.cacheFileExists(itemCache.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (itemCache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keep && owner.cacheFileExists(itemCache.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				final AudioCacheService service = owner.audioCacheService;
			}

			return (modified);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean modified) {
			if ((!isCancelled()) && (modified) && (owner.playlistView != null)) {
				final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	} //  class CacheSyncTask

}
