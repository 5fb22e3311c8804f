/*
 * Runs an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService and caching through a bound AudioCacheService. At creation the playlist is
 * either built at once from resource arrays or requested from Audio237999_PlaylistManager as a
 * load or expand job. The result comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs the playlist, reconciles it with the playlist the playback service already holds, and
 * refreshes the list. Buttons, row clicks and context-menu choices become service intents, while
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * the service. Shuffle and repeat modes are stored in shared preferences. Setting a track as a
 * ringtone first asks for the write-settings permission, then the storage permission, before
 * handing the work to SetRingtoneService.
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

import com.BelvoBex.AudioService.PlaybackState;
import com.BelvoBex.Playlist.AdvanceReason;
import com.BelvoBex.Playlist.PlaylistSource;
import com.BelvoBex.Playlist.RepeatMode;
import com.BelvoBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Acts as its own listener for row clicks and row context menus from PlaylistAdapter and for the
 * transport and indicator buttons, so every such callback comes back to methods of this class.
 */
public class Audio237999 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Request codes for the storage permission prompt; each one also picks the sound type once
	 * permission is granted, in requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending storage request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
	 * share a numbering space only with other showDialog ids, not with the permission codes above.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate; a key must stay identical
	 * in both places or the value restores as its default.
	 */
	private static final String LAST_BAD_HTML_KEY7 = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; several branches
	 * compare it with the no_track string to tell a placeholder from real text.
	 */
	private String statusText;
	/**
	 * Filled by playbackConnection on connect and nulled only in onDestroy, so it can outlive the
	 * binding; serviceBound tells whether the binding is live.
	 */
	private AudioService playbackService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared on unbind, so onStart does not issue a second bind
	 * while the first connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * True between connection and disconnection of the cache service; onStop unbinds only when it
	 * is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it so it does not keep touching the
	 * activity after it stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, written by showTrackInfo or restored from the bundle, and
	 * read by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value restored in onCreate means a fetch was
	 * interrupted, which changes the load age passed to the playlist manager.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background info task in flight; cancelled from the progress dialog's cancel listener and
	 * from onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Compared by isNewHtml against a stream URI; volatile so a write from another thread is seen
	 * by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service exist; consumed by refreshList or
	 * onServiceConnected.
	 */
	private boolean playFirstPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item from the options menu; null until onCreateOptionsMenu runs or when no
	 * refresh item is kept.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
	 * listeners clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader serviceTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource id for the share fallback label; -1 until onCreate picks the default.
	 */
	int labelResId = -1;
	/**
	 * Permission request waiting for a result; -1 in both fields means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean enabled = true;
	private Toast toast = null;
	/**
	 * Tint placeholders used until applyThemeColors replaces them with theme-derived colors.
	 */
	private int selectedColor = -536870913;
	private int unselectedColor = -536870913;
	/**
	 * Switches for the context menu entries and the share action; onCreateItemContextMenu,
	 * onContextItemSelected and onCreateOptionsMenu each read them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the current-time blink; flipped on each run of the blink runnable.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so posted runnables run on the thread that built the activity,
	 * which is the main thread.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int lastRotation = -1;
	/**
	 * Shared by all instances for the isParentReachable check.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Receives the playback service and reconciles playlists: the UI is refreshed first, then a
	 * service with no playlist is given ours, and a service holding the same playlist lends its
	 * instance to the activity and adapter so both share one current index and state.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service instance in serviceRef; it is unwrapped here rather
			// than talked to through IPC.
			playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshed before the playlist handover so the seek bar and buttons show the service
			// state as it was on connect.
			refreshPlaybackUi();
			// A service paused on our playlist resumes the time blink that the stopped activity
			// lost.
			if (playbackService != null && isPlayingCurrentPlaylist()) {
				if (playbackService.getState() == PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if (playlist != null && playbackService != null) {
				Playlist playbackPlaylist = playbackService.getPlaylist();
				// Nothing loaded in the service yet, so ours is handed over without auto-play; the
				// user or a pending request starts playback.
				if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
					playbackService.setPlaylist(playlist);
					playbackService.startIndex = 0;
					playbackService.setAutoPlay(false);
				} else if (playlist.isSameAs(playbackPlaylist)) {
					playlist = playbackPlaylist;
					playbackService.startIndex = 0;
					playbackService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playbackPlaylist);
					}
				}
				// A track requested by the launch intent wins over playFirstPending; both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else {
					if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
			// Indicators are redrawn because the modes may have been read from the service's
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playbackService keeps its last value, so code testing it
			// for null still sees an object.
			serviceBound = false;
		}
	};

	private static String formatTimeText(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; a null argument gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records what to do after permission, then asks the user; a yes opens the system
	 * write-settings screen and onActivityResult continues with requestStoragePermission using the
	 * saved code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String informativeText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(informativeText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this package so the settings screen opens on this
						// app's own switch.
						intent.setData(Uri.parse("package:com.BelvoBex"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						return;
					}

					// A no, or any other button, drops the pending request so onActivityResult has
					// nothing to resume.
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			// Dismissing with back or by tapping outside is treated like a no.
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The runnable given to BlinkTimer toggles the current-time label: it shows the label when
	 * blinkVisible is true, hides it otherwise, then flips the flag, so successive runs alternate.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Forces the label visible after stopping, since the timer may have stopped on a hidden phase;
	 * nothing happens when the label view is not found.
	 */
	private void stopBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect the cache service is pointed at its working file and asked to merge this screen's
	 * cache file into it; disconnect clears cacheBound and serviceTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoadAndMerge("Audio237999_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback broadcasts into the UI, but returns at once when the service is not holding
	 * this screen's playlist, so another screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or is not a PlaybackState name, so
				// every STATE_CHANGED sender must include a valid state.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
					// Paused shows the play button and starts the time blink so the paused
					// position stands out.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}

					// Playing does a full refresh, which resets the seek bar range and schedules
					// progressUpdater, before switching to the pause button.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					// Preparing shows the new track's text at position zero; the pause button
					// appears already so the user can stop a slow start.
					case Preparing: {
						if (playbackService != null) {
							setTrackTitle(playbackService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					// The seek bar field is nulled in onStop, so it is looked up again before
					// being reset.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A real title is blanked on stop, but the no_track placeholder is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Rows are redrawn because the adapter marks the playing row from the playlist
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds and feeds both the bar and the label;
				// without a seek bar the label is not touched either.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTimeText(seekPosition));
				}
			} else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text is blanked while the
				// service is stopped unless the shown title is the placeholder, so a stopped
				// player keeps either the placeholder or an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (playbackService != null && playbackService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line; statusText then holds the message,
				// which refreshPlaybackUi will not overwrite.
				String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view does not exist yet, so the text can be applied or
	 * saved later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The label view is looked up lazily and cached, because the controls come from an inflated
	 * ViewStub.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when playing is true and the service
	 * holds this playlist. For example, playing true on another screen's playlist still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isThisTrackPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		String className = "Audio";
		return className.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resID = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resID = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resID = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resID = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(resID);
	}

	/**
	 * Runs a chain of checks — external storage mounted, playlist present, index valid, not a live
	 * stream, and no ringtone on devices without telephony — and only if all pass starts
	 * SetRingtoneService with the item, folder and type; each failed check shows its own toast.
	 */
	private void setSoundAs(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String informativeText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, informativeText, Toast.LENGTH_LONG).show();
					} else {
						boolean allow = true;
						// On non-phone devices only the ringtone type is refused; notification and
						// alarm sounds still go through.
						if (!isPhoneDevice()) {
							switch (type) {
								case RingtoneManager.TYPE_RINGTONE: {
									allow = false;
									break;
								}
							}
						}
						if (allow) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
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
			String informativeText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, informativeText, Toast.LENGTH_LONG).show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, saves it under
	 * PLAYLIST_MODE, and toasts when text is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playbackServicePlaylist = null;
		if (playbackService != null) {
			playbackServicePlaylist = playbackService.getPlaylist();
		}
		if (playbackServicePlaylist != null) {
			playbackServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its order differs from ours, so when
				// both hold the same order after the local shuffle they stay in step instead of
				// being shuffled apart.
				if (playlist == null || !playbackServicePlaylist.hasSameOrder(playlist)) {
					playbackServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is on disk before getShuffleMode
				// reads it back.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses the selected tint; SEQUENTIAL and any other value
	 * reset the icon and use the unselected tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE: {
					color = selectedColor;
					break;
				}

				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = unselectedColor;
					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain icon in the unselected tint, ONE_TRACK the repeat-one icon in the
	 * selected tint, ALL_TRACKS the plain icon ending in the selected tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = unselectedColor;
					break;
				}

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = selectedColor;
					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = selectedColor;
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service, the local playlist and the indicator, then saves it under
	 * REPEAT_MODE so getRepeatMode returns it from now on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (playbackService != null) {
			playbackService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Selects the index locally, then, only when the adapter has an item there and the service
	 * object exists, gives the service this playlist and sends a play intent carrying the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		if (item != null && playbackService != null) {
			playbackService.setPlaylist(playlist);
			playbackService.startIndex = 0;
			playbackService.setAutoPlay(false);
			Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
			playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			// When not bound the play intent doubles as the bind intent; the UI refreshes later in
			// onServiceConnected instead of now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text rather than queueing many
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Yes and no share one listener, which tells them apart by the button constant it receives.
	 */
	private void showConfirmDialog(String informativeText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(informativeText)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Transport and indicator buttons all come here and are told apart by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (playbackService != null) {
					playbackService.setPlaylist(playlist);
					playbackService.startIndex = 0;
					Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
					// Resumes from the playlist's current index, or 0 when there is no playlist.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playbackService != null) {
					startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playbackService != null) {
					startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist, prev and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(playbackService.getPrevAction(), null, this, playbackService.getClass()));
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(playbackService.getNextAction(), null, this, playbackService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If storage permission is already granted, the sound is set at once and the pending fields
	 * are cleared; otherwise a rationale dialog or the system prompt is shown, and the result
	 * continues in onRequestPermissionsResult using pendingTrackIndex.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String informativeText = getString(R.string.file_save_permission_request);
				showConfirmDialog(informativeText, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the code saved above, so the result handler sees the same
								// sound type the menu chose.
								ActivityCompat.requestPermissions(Audio237999.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Without a rationale the system prompt is shown directly with the caller's code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// A code other than the three storage codes does nothing here but still clears the
			// pending fields.
			switch (requestCode) {
				case STORAGE_PERMISSION_REQUEST_SET_RINGTONE: {
					setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
					setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND: {
					setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only the first grant result is checked, since a single permission is requested; an empty
	 * array, as on an interrupted request, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
			case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			case STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case STORAGE_PERMISSION_REQUEST_SET_RINGTONE: {
							setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						}

						case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
							setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						}

						case STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND: {
							setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
						}
					}
					break;
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Hands the loaded playlist to the playback service, keeping the service's current track selected.
	private void syncPlaybackPlaylist(Playlist loadedPlaylist) {
		// When the service holds a different object with the same content, the service's current
		// track is located in the loaded list: first at the same index if the item there matches,
		// then by item lookup, then by URI. For example, the service on index 3 playing X, with X
		// at 5 in the loaded list, gives -1 at index 3, then 5 from indexOf, so index 5 becomes
		// current.
		if (playbackService != null && loadedPlaylist != null) {
			Playlist playbackPlaylist = playbackService.getPlaylist();
			if (playbackPlaylist != null) {
				Playlist.checkConsistency();
				if (!playbackPlaylist.equals(playlist)) {
					// A service playlist with different content is left alone and the loaded list
					// is not handed over.
					if (!playbackPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int playbackTrackIndex = playbackPlaylist.getCurrentIndex();
					if (playbackTrackIndex != -1) {
						AudioItem trackItem = loadedPlaylist.isValidIndex(playbackTrackIndex) ? loadedPlaylist.getItem(playbackTrackIndex) : null;
						if (!AudioItem.areSame(trackItem, playbackService.getCurrentItem())) {
							playbackTrackIndex = -1;
						}
					}
					if (playbackTrackIndex == -1) {
						AudioItem serviceTrackItem = playbackService.getCurrentItem();
						if (serviceTrackItem != null) {
							playbackTrackIndex = loadedPlaylist.indexOf(serviceTrackItem);
							if (playbackTrackIndex == -1) {
								playbackTrackIndex = loadedPlaylist.indexOfUri(serviceTrackItem.uri);
							}
						}
					}
					if (loadedPlaylist.isValidIndex(playbackTrackIndex)) {
						loadedPlaylist.setCurrentIndex(playbackTrackIndex);
					}
				}
				// The loaded list takes the service's playback state so rows draw the right
				// status.
				loadedPlaylist.playbackState = playbackService.getState();
			}
			// Also reached when the service has no playlist at all, which hands the loaded list
			// over unchanged.
			playbackService.setPlaylist(loadedPlaylist);
			playbackService.startIndex = 0;
		}
	}

	/**
	 * The playlist is staged in the manager's static slot before the SAVE intent starts, so the
	 * service finds it when it runs; the file name matches the one used for loading.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.BelvoBex.Audio237999.PlaylistManager.action.SAVE", null, this, Audio237999_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237999_playlist.json");
		Audio237999_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a not-loaded
	 * answer leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		final Intent intent = new Intent("com.BelvoBex.Audio237999.PlaylistManager.action.LOAD", null, this, Audio237999_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237999_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stages a playlist carrying folder, modes and owner, then asks the manager to fill it from
	 * the four resource arrays and save afterwards; the refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.BelvoBex.Audio237999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237999_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio237999/playlist_24";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio237999_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237999_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237999_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237999_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237999_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237999_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * A named preferences file shared by any activity that opens the same name, holding the
	 * shuffle and repeat modes; list position uses the per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * state and current track, into this activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Defaults to SEQUENTIAL when nothing is stored; a stored string that is not a ShuffleMode
	 * name makes valueOf throw.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * The stored mode wins; the playlist, the service and then SEQUENTIAL are used only when no
	 * preferences object is available.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playbackService != null) {
				shuffleMode = playbackService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playbackService != null) {
				repeatMode = playbackService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. A pending auto-play or play-first request is acted on only while the service is
	 * stopped, or paused on another playlist, so a paused track of this same playlist is not
	 * restarted; both requests are cleared once either is seen.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237999));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// With no playlist or no service yet, pending requests are kept for onServiceConnected.
		if (playlist != null && playbackService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
				if (playbackService.isStopped() || (playbackService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
				if (playbackService.isStopped() || (playbackService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			playFirstPending = false;
		}
	}

	/**
	 * With no service or another playlist in the service, every control resets to zero and the
	 * placeholder title. Otherwise the bar range, position and total time come from the service,
	 * where -1 means unknown and shows 0:00, and polling starts one second later when playing.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playbackService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (playbackService.hasTrack()) {
					seekBar.setMax(playbackService.getDuration());
					// The service's text replaces the title only when none is shown yet or it is
					// the placeholder, so a message set by a broadcast stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playbackService.getNowPlayingText());
					}
					int seekPosition = playbackService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(formatTimeText(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = playbackService.getDuration();
					if (duration != -1) {
						setTotalTime(formatTimeText(duration));
					} else {
						setTotalTime("0:00");
					}
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; calls to setProgress from code also trigger
						// this listener but are ignored. The label follows the drag even when the
						// service holds another playlist.
						if (fromUser && playbackService != null) {
							if (isPlayingCurrentPlaylist()) {
								playbackService.seekTo(progress);
							}
							setCurrentTime(formatTimeText(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(playbackService.isPlaying());
			}
		}
	}

	/**
	 * True whenever the service holds a playlist isSameAs ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (
			playbackService != null &&
				playlist != null &&
				playlist.isSameAs(playbackService.getPlaylist()) );
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to the top when none is stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int seekPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(seekPosition);
			}
		}
	}

	/**
	 * -1 means take the selected color from the toolbar theme's text color; any other value is
	 * used as is. The unselected color is derived from it through the theme's icon color.
	 * Transport buttons and time and title text get the selected color, and the shuffle and repeat
	 * indicators the unselected one.
	 */
	private void applyThemeColors(int lightIconFilterColor) {
		// When the theme has no toolbar attribute the selected color keeps its earlier value.
		if (lightIconFilterColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			selectedColor = lightIconFilterColor;
		}
		unselectedColor = selectedColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			unselectedColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), selectedColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
	}

	/**
	 * The menu item id carries the track index and the group id the action;
	 * onCreateItemContextMenu sets both, and groups not matched fall to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupID = item.getGroupId();
			int contextIndex = id;
			switch (groupID) {
				case 1: {
					if (ringtoneMenuEnabled) {
						// Ringtone, notification and alarm all go through write settings first,
						// then storage permission, then setSoundAs.
						if (canWriteSettings()) {
							requestStoragePermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, contextIndex);
						} else {
							requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, contextIndex);
						}
					}
					break;
				}

				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, contextIndex);
						} else {
							requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, contextIndex);
						}
					}
					break;
				}

				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND, contextIndex);
						} else {
							requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND, contextIndex);
						}
					}
					break;
				}

				case 4: {
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							// getItem is called with the index without an isValidIndex check here;
							// a null item shows the error toast.
							AudioItem trackItem = playlist.getItem(contextIndex);
							if (trackItem != null) {
								String audioText = buildNowPlayingText(trackItem);
								// An empty share text falls back to the listening_to string built
								// around the screen label.
								if (audioText.length() == 0) {
									audioText =
										getString(R.string.listening_to,
													LabelFormatter.getLabel(this, labelResId)
									);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}

				case 6: {
					// Only the item is stored here; onPrepareDialog of the progress dialog starts
					// the fetch for it.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(contextIndex);
						if (trackItem != null) {
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				default: {
					boolean shouldNotify = false;
					boolean logEvent = false;
					Intent startIntent = null;

					// Groups 11 to 19 act on caching and playback; those with a startIntent run it
					// after the switch, the rest call a bound service directly.
					switch (groupID) {
						case 11: {
							if (playlist != null) {
								AudioItem trackItem = playlist.getItem(contextIndex);
								// Download-then-play is offered only for cacheable items that are
								// not live streams.
								if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
									// A fresh request code per PendingIntent keeps separate
									// downloads from sharing one PendingIntent, since intents that
									// differ only in extras are matched as equal.
									int requestCode = IdGenerator.next();
									String title = trackItem.title;
									final Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", contextIndex);
									playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
									if (playlist != null) {
										playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist.id);
									}
									playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio237999_PlaylistManager.getKeyPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
									}
									Intent loadIntent = Audio237999_PlaylistManager.createLoadIntent(this, "Audio237999_playlist.json");
									// The nested PendingIntent lets whatever fires the play intent
									// reload this playlist from its saved file first.
									playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (autoPlayIntent != null) {
										// The bound cache service is called directly; otherwise
										// the same download is asked for by starting the cache
										// service with an intent.
										if (cacheService != null) {
											cacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
										} else {
											Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
											downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(downloadIntent);
										}
										logEvent = true;
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}

							break;
						}

						case 12: {
							if (playlist != null) {
								AudioItem trackItem = playlist.getItem(contextIndex);
								if (trackItem != null && trackItem.isCacheable()) {
									if (!trackItem.type.isLiveStream()) {
										// Plain download with no auto-play; when the cache service
										// is unbound the intent is started after the switch.
										if (cacheService == null) {
											startIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											startIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
											startIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
										} else {
											cacheService.download(trackItem.uri);
										}
									}
								}
							}

							break;
						}

						case 13: {
							// Cancelling works only while the cache service is bound.
							if (playlist != null && cacheService != null) {
								AudioItem trackItem = playlist.getItem(contextIndex);
								if (trackItem != null) {
									cacheService.cancelDownload(trackItem.uri);
								}
							}

							break;
						}

						case 14:
						case 15: {
							playTrack(contextIndex);
							logEvent = true;
							break;
						}

						case 16: {
							// Pause and stop (groups 16 and 17) apply only when the row is the
							// current track of the playlist the service holds.
							boolean show = false;
							if (playbackService != null && playlist != null) {
								show = playlist.isSameAs(playbackService.getPlaylist());
							}
							if (show) {
								show = playlist.isCurrentIndex(contextIndex);
							}
							if (show) {
								playbackService.startIndex = 0;
								playbackService.setAutoPlay(false);
								startIntent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
							}
							break;
						}

						case 17: {
							boolean show = false;
							if (playbackService != null && playlist != null) {
								show = playlist.isSameAs(playbackService.getPlaylist());
							}
							if (show) {
								show = playlist.isCurrentIndex(contextIndex);
							}
							if (show) {
								playbackService.startIndex = 0;
								playbackService.setAutoPlay(false);
								startIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
							}

							break;
						}

						case 18: {
							// For the service's current track the position is rewound and its
							// cache size zeroed; for any other track only the size is zeroed, and
							// only when the cache service is bound.
							if (playbackService != null && playlist != null) {
								boolean show = playlist.isSameAs(playbackService.getPlaylist());
								if (show) {
									show = playlist.isCurrentIndex(contextIndex);
								}
								if (show) {
									playbackService.startIndex = 0;
									playbackService.setAutoPlay(false);
									playbackService.seekTo(0);
									if (cacheService != null) {
										cacheService.setItemSize(playlist.getItemUri(contextIndex), 0);
									}
									shouldNotify = true;
								} else {
									if (cacheService != null) {
										cacheService.setItemSize(playlist.getItemUri(contextIndex), 0);
										shouldNotify = true;
									}
								}
								if (shouldNotify) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}

							break;
						}

						case 19: {
							if (playlist != null) {
								AudioItem trackItem = playlist.getItem(contextIndex);
								if (trackItem != null) {
									if (cacheService == null) {
										startIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
									} else {
										cacheService.deleteFromCache(trackItem.uri);
									}
								}
							}

							break;
						}

						default: {
							return super.onContextItemSelected(item);
						}
					}

					if (startIntent != null) {
						startService(startIntent);
					}
					if (logEvent) {
						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
			}

			// Returns true for every recognised group, even when a disabled entry or missing
			// playlist meant nothing was done.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The track index is used as the menu item id so onContextItemSelected can recover it; the
	 * info entry appears only when an item exists, and the ringtone entry only on phones.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			final AudioItem trackItem = playlist.getItem(id);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Background pass that reconciles cache records with files and playback state for every
	 * playlist item, returning Boolean true when any record changed; onPostExecute then redraws
	 * the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio237999 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			boolean cacheToSDCard = false;
			boolean preCache = false;
			if (activity.playlist != null && activity.cacheService != null) {
				cacheToSDCard = CachePrefs.isCacheEnabled();
				preCache = CachePrefs.isAutoDownloadEnabled();
				if (activity.playbackService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.playbackService.getPlaylist());
					// A non-null placeholder so isSameAs can be called for every row; it is
					// replaced by the service's current item only when the service holds this
					// playlist.
					AudioItem playbackTrack = AudioItem.empty();
					if (isCurrentPlaylist) {
						playbackTrack = activity.playbackService.getCurrentItem();
					}
					for (int j = 0, size = activity.playlist.size(); j < size; j++) {
						// Checked per item so cancel(true) from onStop ends the loop between
						// items.
						if (isCancelled()) break;
						AudioItem trackItem = activity.playlist.getItem(j);
						if (trackItem != null) {
							String trackUrl = trackItem.uri;
							boolean sameTrack = trackItem.isSameAs(playbackTrack);
							if (activity.cacheService.containsItem(trackUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(trackUrl);
								// A record marked cached keeps its flag only when caching to
								// storage is on and its file exists; with caching off every cached
								// record loses the flag.
								if (item.cached) {
									boolean needsDownload = true;
									if (cacheToSDCard) {
										if (activity.cacheService != null) {
											String filename = item.fileName;
											if (filename != null && filename.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(filename));
												if (file != null && file.exists()) {
													needsDownload = false;
												}
											}
										}
									}
									if (needsDownload) {
										activity.cacheService.setItemFlag(trackUrl, false);
										result = true;
									}
								} else {
									// A finished download not yet flagged becomes cached when its
									// file exists, otherwise it goes back to NONE.
									CacheItem.CacheState state = item.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean copied = false;
										if (cacheToSDCard) {
											if (activity.cacheService != null) {
												String filename = item.fileName;
												if (filename != null && filename.length() > 0) {
													File file = new File(activity.cacheService.getFilePath(filename));
													if (file != null && file.exists()) {
														copied = true;
													}
												}
											}
										}
										if (copied) {
											activity.cacheService.setItemFlag(trackUrl, true);
										} else {
											activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								// This state was read before the updates above, so it reflects the
								// record as it was at the start of this row.
								CacheItem.CacheState state = item.state;
								// With auto-download on, queued cacheable non-stream items are
								// started.
								if (preCache && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !sameTrack) {
										activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isCurrentPlaylist && sameTrack) {
								if (activity.playbackService.isPlaying()) {
									if (activity.playbackService.isStreaming()) {
										activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.playbackService.isPaused()) {
									activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; no playing or streaming
					// statuses are touched.
					for (int j = 0, size = activity.playlist.size(); j < size; j++) {
						if (isCancelled()) break;
						AudioItem trackItem = activity.playlist.getItem(j);
						if (trackItem != null) {
							String trackUrl = trackItem.uri;
							if (activity.cacheService.containsItem(trackUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(trackUrl);
								if (item.cached) {
									boolean needsDownload = true;
									if (cacheToSDCard) {
										if (activity.cacheService != null) {
											String filename = item.fileName;
											if (filename != null && filename.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(filename));
												if (file != null && file.exists()) {
													needsDownload = false;
												}
											}
										}
									}
									if (needsDownload) {
										activity.cacheService.setItemFlag(trackUrl, false);
										result = true;
									}
								} else {
									CacheItem.CacheState state = item.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean copied = false;
										if (cacheToSDCard) {
											if (activity.cacheService != null) {
												String filename = item.fileName;
												if (filename != null && filename.length() > 0) {
													File file = new File(activity.cacheService.getFilePath(filename));
													if (file != null && file.exists()) {
														copied = true;
													}
												}
											}
										}
										if (copied) {
											activity.cacheService.setItemFlag(trackUrl, true);
										} else {
											activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheChanged = ((Boolean) result).booleanValue();
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Polls the service once a second while it plays and reposts itself only while isPlaying
	 * holds, so it ends on pause or stop; a position of -1 still goes to the bar but the label
	 * shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playbackService != null) {
				if (seekBar != null) {
					int seekPosition = playbackService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(formatTimeText(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line: the title with whichever of artist, album and year exist in
	 * parentheses, then the URI for remote items; with no title only the URI is used. For example
	 * title Song, artist A and year 1999 give "Song (A, 1999)". The result is always wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds both services and unregisters the receivers, nulling each so onStart registers fresh
	 * ones.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio237999_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so later lookups find the current views.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopBlink();
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled so its callback cannot show a dialog on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		playbackService = null;
		super.onDestroy();
	}

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;

	@Override
	protected void onRestart() {
		// An expandable playlist is refreshed on return: EXPANDED triggers a new expansion, SAVED
		// a load that accepts a saved file up to 86,400,000 ms (24 hours) old.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio237999_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onStart() {
		// Binds the playback service once and registers the three local receivers, then refreshes
		// so the controls show the placeholder state until the service connects.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action with BIND_AUTO_CREATE creates the service if needed; the connection
			// arrives in playbackConnection.
			Intent playIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Local broadcasts only reach receivers registered through this same
			// LocalBroadcastManager instance.
			final IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			final IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BelvoBex.Audio237999.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Run last so a service that is already bound shows its state at once.
		refreshPlaybackUi();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * LOADED installs the loaded playlist with the stored modes, syncs it into the service,
	 * refreshes the list, saves it again and resumes the pause blink. NOT_LOADED falls back to
	 * expansion. EXPANDED installs the result without saving and stops the animation. An ERROR
	 * with ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so it compares the service with the
				// previous playlist: true when the service has none or holds the old one, and the
				// new one is then handed over.
				boolean usePlaybackPlaylist = false;
				if (playbackService != null) {
					Playlist playbackPlaylist = playbackService.getPlaylist();
					if (playbackPlaylist == null || playbackPlaylist.isSameAs(playlist)) {
						usePlaybackPlaylist = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio237999_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaybackPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (usePlaybackPlaylist) {
						playbackService.setPlaylist(playlist);
						playbackService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (playbackService != null && isPlayingCurrentPlaylist()) {
						if (playbackService.getState() == PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean usePlaybackPlaylist = false;
				if (playbackService != null) {
					Playlist playbackPlaylist = playbackService.getPlaylist();
					if (playbackPlaylist == null || playbackPlaylist.isSameAs(playlist)) {
						usePlaybackPlaylist = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio237999_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaybackPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (usePlaybackPlaylist) {
						playbackService.setPlaylist(playlist);
						playbackService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.BelvoBex.Audio237999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.BelvoBex.Audio237999.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws when the status string is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio237999_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * When the menu item exists the action view is expanded at once; otherwise refreshAnimating
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Wires the controls and the list, restores saved fields, reads the auto-play index, then
	 * either starts an asynchronous playlist load or builds the playlist on the spot, and finally
	 * applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio237999_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id instead of taking the stub's.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView != null);
			else {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when row contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelResId == -1) {
			labelResId = LabelFormatter.getDefaultLabelId(this);
		}
		boolean errored = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY7);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// An info fetch was pending when the activity was torn down.
			if (pendingTrackItem != null) {
				errored = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// If the manager is already loading, as after a rotation, no second load is started; its
		// broadcast will deliver the playlist.
		if (!Audio237999_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
												   R.array.Audio237999_track_types,
												   R.array.Audio237999_track_files
			);
			if (playlistExpandable) {
				needRefresh = true;
				// 0 instead of 24 hours is passed when the info dialog was showing or a fetch was
				// interrupted.
				long maxAgeMillis = (showingTrackInfo || errored ? 0L : 86400000L);
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio237999/playlist_24";
				expander = expander.fromResources(this, R.array.Audio237999_track_files,
								R.array.Audio237999_track_titles,
								R.array.Audio237999_track_descriptions,
								R.array.Audio237999_track_types
				);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Without a bundle the expandable flag must be worked out here; with one it was
			// restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
														   R.array.Audio237999_track_types,
														   R.array.Audio237999_track_files
				);
				needRefresh = playlistExpandable;
			}
			// Restarts the spinner for an expansion still running from before recreation.
			if (Audio237999_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY7, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int lightSwatchColor, int lightIconFilterColor) {
		// -1 means no swatch was found, so only the icon colors are applied.
		if (lightSwatchColor != -1) {
			toolbarColor = lightSwatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(lightIconFilterColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The share action is pinned to the toolbar or removed; the refresh item is kept only when
	 * needRefresh is set, and a remembered animation is started now that the item exists.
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each case sets handled to stop the superclass from acting; the shuffle cases and repeat
	 * cases with no playlist leave it false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share: {
				// With a service track the text is its now-playing text unless that is the
				// placeholder, followed by the URI for remote items; otherwise the playlist's
				// current item is used, and the screen label when both give nothing.
				String audioText = "";
				if (playbackService != null && playbackService.hasTrack()) {
					String title = playbackService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals (getString(R.string.no_track))) {
							audioText = getString(R.string.listening_to, title);
						}
					}
					AudioItem trackItem = playbackService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (audioText.length() > 0) {
							audioText += " ";
						}
						audioText += trackItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						audioText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (audioText.length() == 0) {
					audioText = getString(R.string.listening_to,
										  LabelFormatter.getLabel(this, labelResId)
					);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, audioText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (playbackService != null) {
					startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; the progress dialog's
	 * cancel cancels the fetch and removes itself so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps onSaveInstanceState from reopening the
								// dialog after recreation.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				);
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Runs on each showDialog; every section with an empty value hides its heading,
				// separator and text, and an empty title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					TextView textView;
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog has laid out
								// its content.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Each time the progress dialog is shown a fetch starts: live streams use
			// StreamInfoTask2 unless isNewHtml rejects the URI, in which case empty info is shown
			// at once; assets are opened from the playlist folder; other tracks use
			// StreamInfoTask.
			case DIALOG_GETTING_TRACK_INFO: {
				if (pendingTrackItem != null) {
					final AudioItem getInfoTrack = pendingTrackItem;
					if (getInfoTrack.type.isLiveStream()) {
						if (isNewHtml(getInfoTrack.uri)) {
							pendingTrackItem = getInfoTrack;

							StreamInfoTask2.Listener taskCanceledCallback = new Audio237999$16(this, getInfoTrack);
							StreamInfoTask2 task = new StreamInfoTask2(taskCanceledCallback);
							pendingTask = task;
							task.execute(new String[] { getInfoTrack.uri });
						} else {
							showTrackInfo(getInfoTrack, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = getInfoTrack;
						TrackInfoCallback taskCanceledCallback = new Audio237999$17(this, getInfoTrack);
						if (getInfoTrack.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(taskCanceledCallback);
							pendingTask = task;
							try {
								String fileName = getInfoTrack.uri;
								// The folder falls back to the built-in one; for example uri a.mp3
								// becomes Audio237999/playlist_24/a.mp3.
								String folder = playlist != null ? playlist.folder : "Audio237999/playlist_24";
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName; }
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
													 @Override
													 public final void run() {
														 showTrackInfo(getInfoTrack, TrackInfo2.empty());
													 }
												 }
									);
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(taskCanceledCallback);
							pendingTask = task;
							task.execute(new String[] { getInfoTrack.uri });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio237999$19(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the pending fetch, then posts the UI work to the handler so callers on other threads
	 * can use it; the runnable drops the progress dialog, fills the dialog fields and shows the
	 * info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by identity against the shared empty instance; non-empty info adds
					// the stream's song title below the item title after a blank line and builds
					// the status lines.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// A status of 0 is shown as offline, any other value as online.
						trackInfoShoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			}
			);
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resID = R.id.shuffle_mode_on;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					resID = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(resID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resID = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						resID = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						resID = R.id.repeat_mode_all;
						break;
					}
				}
				item = subMenu.findItem(resID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the system settings screen: if writing is now allowed the saved storage
		// request resumes, otherwise it is dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex); }
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout once the delayed ad load fires.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
