/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and drives an
 * AudioService by binding to it and sending it action intents. The playlist is either built
 * directly from resource arrays or requested from a playlist manager service. That service's local
 * broadcasts deliver it to PlaylistManagerReceiver, which merges the saved shuffle and repeat
 * modes, syncs the playlist into the audio service and redraws the list. The service connection,
 * the audio service broadcasts and a once-a-second progress runnable keep the seek bar, time
 * labels, title and play or pause button in step with playback, and they follow the service only
 * while its playlist matches this one. Row context menus lead to a track details dialog, setting a
 * track as ringtone, notification or alarm sound after settings and storage permission checks,
 * sharing, and cache actions. Service bindings and receivers are set up in onStart and torn down
 * in onStop.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

/**
 * Implements the adapter's row click and context-menu callbacks; refreshList passes this activity
 * as both listeners when it creates the PlaylistAdapter.
 */
public class Audio238414 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Preference keys under which setShuffleMode and setRepeatMode store the enum constant's name.
	 * getSavedShuffleMode and getSavedRepeatMode read it back with valueOf, so a stored name that
	 * matches no constant throws IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Managed dialog ids. GET_TRACK_INFO_DIALOG is the indeterminate progress shown while
	 * onPrepareDialog fetches details, and TRACK_INFO_DIALOG shows the result. The progress dialog
	 * is removed before the details dialog opens.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending set-as request.
	 */
	private static final int WRITE_SETTINGS = 50;

	private static boolean flag = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and dropped in onDestroy. Unbinding in onStop
	 * does not clear it, so uses check the reference for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Bound in onStart through cacheConnection. While it is null, the cache actions in
	 * onContextItemSelected fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Track details dialog contents. setShoutcastTrackInfo writes them, the instance-state bundle
	 * saves and restores them, and onPrepareDialog renders them. trackInfoScrollY is the
	 * description's scroll offset, reapplied after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched and the task fetching them. Both are set in
	 * onPrepareDialog and cleared by showTrackInfo or by a cancelled progress dialog. pendingItem
	 * is also saved in the bundle, so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewErrorPage compares an item's URI against this value to decide whether to fetch
	 * live-stream details again. It is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager service instead of being built
	 * directly from resources. It controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are available.
	 * onServiceConnected or refreshList consumes it and resets it to false.
	 */
	private boolean pendingPlay;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh-progress request made before the options menu
	 * existed. needRefreshAction decides whether the refresh item stays in the menu at all. Both
	 * survive recreation through the bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the details dialog is meant to be visible. When it is set, onCreate passes a zero
	 * max age to the playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int listeningIndex = -1;
	/**
	 * Set-as request waiting for a permission. The type is 1 for ringtone, 2 for notification
	 * sound and 3 for alarm, and the track is a playlist position. A value of -1 in either means
	 * nothing is pending. The type also serves as the runtime permission request code.
	 */
	private int pendingSetAsType = -1;
	private int pendingSetAsTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast kept by showToast, so successive messages reuse it instead of creating a new toast
	 * per call.
	 */
	private Toast toast = null;
	/**
	 * Tint for enabled controls, and the tint shuffle and repeat indicators get when their mode is
	 * off. updateControlColors replaces both from the toolbar theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound tracks a live connection. bindRequested is set as soon as bindService is
	 * called, so onStart does not bind a second time before the connection arrives. onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for which context-menu and options-menu entries appear. onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareContextOption = true;
	private boolean showShareOption = true;
	/**
	 * Visibility the blink timer applies to the current-time label on its next tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track position requested by the launching intent's AutoPlayTrack extra, or -1 for none.
	 * Whichever of onServiceConnected or refreshList first finds both the playlist and the service
	 * plays it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed first, so the seek bar and title reflect what the service is
			// already doing before the playlist is reconciled.
			refreshPlayerControls();
			// A service paused on this playlist brings back the blinking time that onStop switched
			// off.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startStatusBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist that matches ours, the activity adopts
				// the service's instance, so both share the current index and state. If the
				// service has no playlist or an empty one, ours is handed to it. A non-empty,
				// different playlist stays in the service untouched.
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
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit autoPlayTrack takes precedence over pendingPlay, and both are
				// cleared once one of them plays.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlay = false;
				} else if (pendingPlay) {
					playTrackAt(0);
					pendingPlay = false;
				}
			}
			// Runs even without a playlist, so the indicators show the saved modes from the start.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The service is pointed at audio_cache.dat before the load-and-merge of this
			// activity's own cache file begins.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoadAndMerge("Audio238414_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The in-flight cacheRequest is dropped together with the connection.
			cacheRequest = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it. Starting from false, the first
			// tick hides the time and the second shows it, so the label alternates at the timer's
			// rate. The null check covers ticks that arrive before the view was looked up.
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

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returns quietly when the service or the seek bar is gone, as after onStop nulls
			// seekBar; refreshPlayerControls starts the loop again.
			if (audioService == null) return;
			if (seekBar == null) return;
			int position = audioService.getPosition();
			String text;
			// A position of -1 means the service reports none, and the label then shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				text = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(position);
				text = "0:00";
			}
			setCurrentTimeText(text);
			// Reschedules itself every 1000 ms only while playing, so pausing or stopping ends the
			// loop without an explicit removal.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share line for one item: the title, followed by the non-empty album, artist and
	 * year in parentheses, separated by commas. For title Song, no album, artist Band and year
	 * 1999 the text is Song (Band, 1999). A remote item gets its URI appended after a space, and
	 * an item without a title uses its URI alone. The text is always passed through the
	 * listening_to format string, with an empty argument for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String mainText = item.title;
			if (mainText != null && mainText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(mainText);
					sb.append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
					mainText = sb.toString();
				}
				trackText = mainText;
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Makes sure external-storage write permission is held before a set-as request reaches
	 * startSetRingtoneService. The type and track are stored first, because the permission result
	 * callback receives only the request code, which is the type itself.
	 */
	private void requestSetAsPermission(int setAsType, int currentPlaylistPosition) {
		pendingSetAsType = setAsType;
		pendingSetAsTrack = currentPlaylistPosition;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier denial, a rationale dialog asks first. Yes requests the
				// permission with the type as request code; No, any other button or a cancel drops
				// the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingSetAsType = -1;
										pendingSetAsTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio238414.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSetAsType);
										break;
									default:
										pendingSetAsType = -1;
										pendingSetAsTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSetAsType = -1;
								pendingSetAsTrack = -1;
							}
						}
				);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					setAsType);
			// The request continues in onRequestPermissionsResult, which reads pendingSetAsTrack,
			// so the pending values stay set until then.
			return;
		}
		// Permission has already been granted
		int ringtoneType;
		// With permission already held, the type maps to a RingtoneManager constant: 1 ringtone, 2
		// notification, 3 alarm. Any other type does nothing, and the pending values are cleared
		// in every case.
		switch (setAsType) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				startSetRingtoneService(currentPlaylistPosition, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(currentPlaylistPosition, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				startSetRingtoneService(currentPlaylistPosition, ringtoneType);
				break;
			default:
				break;
		}
		pendingSetAsType = -1;
		pendingSetAsTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing in milliseconds
	 * how old the saved file may be. onCreate and onRestart pass 86400000, which is one day, and
	 * onCreate passes 0 while track details are shown or being restored. The result arrives at
	 * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent("com.BelvoBex.Audio238414.PlaylistManager.action.LOAD", null, this,
				Audio238414_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238414_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from stream metadata. With real metadata, the title gains the
	 * stream's current song after a blank line, and the metadata text lists status, listeners,
	 * peak, maximum and bitrate, one per line with no trailing separator. A null info, or the
	 * exact instance returned by TrackInfo2.empty() (compared by reference), keeps only the item
	 * title. Artist, album and year are always emptied so onPrepareDialog hides those sections,
	 * and the description comes from the item.
	 */
	private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// A non-zero status counts as online.
			String statusLine = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcastText = statusLine + separator;
			String currentLine = getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners);
			shoutcastText += currentLine + separator;
			String peakLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcastText += peakLine + separator;
			String maxLine = getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcastText += maxLine + separator;
			String bitsLine = getString(R.string.metadata_bitrate, info.bitrate);
			shoutcastText += bitsLine;
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completes a details fetch. It may be called from a task callback, so the dialog work is
	 * posted to the handler created with the activity. The pending fields are cleared right away,
	 * so a later cancel of the progress dialog finds no task to stop.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds a fresh one. The scroll offset goes back to the top for the new
					// content.
					removeDialog(GET_TRACK_INFO_DIALOG);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewErrorPage(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other value reset
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
	 * saved preference. It then toasts toastText when that is non-empty; menu items pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the local playlist at once; switching back to
			// SEQUENTIAL only changes the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's playlist is reshuffled only when its order differs from ours.
					// When both are the same instance, the shuffle above has already reordered it,
					// so it is not shuffled a second time.
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// From now on the stored name is what getShuffleMode returns, and PlaylistManagerReceiver
		// copies it onto each newly delivered playlist.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK has its own icon. ALL_TRACKS and OFF share the repeat icon and differ only in
	 * tint, active versus inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same flow as setShuffleMode. The service receives the mode through setRepeatMode and the
	 * local playlist's field is set directly; the indicator, preference and optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One click listener serves both buttons, so it tells Yes from No by whichButton. Dismissing
	 * with back or by touching outside reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playback is running on this activity's playlist. In every
	 * other case, including the service playing another playlist, the play button shows. Button
	 * lookups are cached in the fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the
	 * service resolves the name to a path, and the file's existence decides.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; when lastBadHtml is null, any
	 * non-null URL counts as new.
	 */
	private boolean isNewErrorPage(String errorUrl) {
		return errorUrl != null && !errorUrl.equals(lastBadHtml);
	}

	/**
	 * Used on API 23 and above when the app may not modify system settings. Yes opens the system
	 * manage-write-settings screen for the package in the URI, using the WRITE_SETTINGS request
	 * code, and onActivityResult resumes with the stored type and track. No or a cancel drops
	 * them.
	 */
	private void requestWriteSettingsPermission(final int setAsType, final int trackIndex) {
		pendingSetAsType = setAsType;
		pendingSetAsTrack = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSetAsType = -1;
								pendingSetAsTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.BelvoBex"));
								startActivityForResult(intent, WRITE_SETTINGS);
								break;
							default:
								pendingSetAsType = -1;
								pendingSetAsTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSetAsType = -1;
						pendingSetAsTrack = -1;
					}
				}
		);
	}

	// keeps the service playlist's position and state when a newly loaded playlist replaces it
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. When the service holds no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// If the service holds a playlist other than the one in the playlist field, it
				// must at least match the new playlist. An unrelated playlist stays in the
				// service, and the method returns without replacing it.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it is valid in the new playlist and
					// still points at the item being played. Otherwise the playing item is looked
					// up by identity, then by URI. For example, if the service played index 3 and
					// the reloaded list moved that item to index 5, indexOf yields 5. An unmatched
					// item leaves the new playlist's own index.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !newPlaylist.isValidIndex(currentTrack) || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist, and startIndex is reset to 0.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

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
	 * Sets activeColor and inactiveColor and tints the control bar. A color of -1 means none was
	 * supplied: the toolbar theme's text color is used, and if that theme attribute is missing,
	 * activeColor keeps its previous value. Opaque white equals -1, so it takes the same theme
	 * path. inactiveColor is derived from activeColor through the toolbar theme's icon color.
	 */
	private void updateControlColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive here; updateModeIndicators then retints whichever mode
		// is on.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
	 * item is not a live stream, and, for the ringtone type only, the device has telephony. Each
	 * failure shows its own long toast. On success, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int currentPlaylistPosition, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(currentPlaylistPosition)) {
				item = playlist.getItem(currentPlaylistPosition);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
	}

	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Starts playback at a position. The local playlist's index moves first. Only when the adapter
	 * has an item there and a service reference exists does the playlist go to the service, with a
	 * play intent carrying the index. Without a service nothing is sent, and only the local index
	 * changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes refreshPlayerControls look the view up again and rewrite
			// the title from the service.
			titleView = null;
			// If the connection is gone, the same intent is used to bind. onServiceConnected then
			// refreshes the controls, so the refresh below is skipped.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Lower-cases the base word and appends _event, giving audio_event.
	 */
	private static String getEventName() {
		String eventName = "Audio";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. TYPE_ALL and any unknown value throw
	 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
		}
		return getString(stringId);
	}

	/**
	 * statusText mirrors the shown title. It is saved in the bundle and compared with the no_track
	 * string to decide whether the title may be overwritten.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from resources. A playlist with the
	 * folder, current modes and owner class is placed in the manager through setCurrentPlaylist,
	 * and the intent names the resource arrays for files, titles, descriptions and track types.
	 * The manager is also asked to save the result to the playlist JSON. A PLAYLIST_EXPANDED
	 * broadcast brings it back, and the refresh action shows progress until then.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio238414.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio238414_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audio238414/playlist_45";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio238414_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238414_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238414_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio238414_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238414_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238414_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the playlist to the list and restores the saved scroll position. The adapter is
	 * created on first use and only has its playlist swapped afterwards. A pending autoplay is
	 * then served when a service is available.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio238414));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist, so a playing service, or one
				// paused on this playlist, is not interrupted. Both requests are consumed here
				// even when nothing plays; without a service they stay for onServiceConnected.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			pendingPlay = false;
		}
	}

	/**
	 * Fixed-name preferences file holding the shuffle and repeat modes. It is separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order: saved preference, then the playlist, then the service, then OFF. getSavedRepeatMode
	 * defaults to OFF when nothing is stored, so the later fallbacks apply only if getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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
	 * Same order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	/**
	 * Reads the stored name, defaulting to OFF, and converts it with valueOf.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Zeroes the seek bar and the time label, looking the bar up again if onStop cleared it.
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

	/**
	 * True when the service's playlist is the same as ours, whether or not anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Reports telephony unless the phone type is NONE; when no TelephonyManager is available it
	 * also reports true.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					hasTelephony = false;
					break;
				default:
					break;
			}
		}
		return hasTelephony;
	}

	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the options menu exists, the
	 * request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view and clears any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, time labels, title and buttons from the service. The seek bar is
	 * always looked up again because onStop nulls it.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The live branch runs only when the service is on this playlist. Otherwise every
			// control is reset to the no-track state and the list is redrawn.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
				} else {
					seekBar.setProgress(0);
				}
				if (audioService.hasTrack()) {
					// The title is replaced only when the view was reset, the text is unknown, or
					// it reads no_track, so a title set from a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				// A new listener is installed on each refresh. Only user drags seek, and only
				// while the service is still on this playlist; the label follows a user's drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to save the playlist to the JSON file. The playlist is handed over
	 * through setCurrentPlaylist; only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio238414.PlaylistManager.action.SAVE", null, this,
				Audio238414_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238414_playlist.json");
		Audio238414_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the modes through getShuffleMode and getRepeatMode, so the saved preference decides
	 * the indicator tints.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Restores VISIBLE, so stopping during the hidden phase does not leave the time invisible. It
	 * does nothing if the time view was never looked up.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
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
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Group 6 (track info) is added only for a non-null item,
	 * and the ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareContextOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio238414_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs after the write-settings screen closes. If writing is now allowed and both pending
	 * values remain, the request re-enters requestSetAsPermission, which still checks storage
	 * permission. Otherwise the pending request is dropped. Other codes go only to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSetAsType != -1 && pendingSetAsTrack != -1) {
						requestSetAsPermission(pendingSetAsType, pendingSetAsTrack);
					}
				} else {
					pendingSetAsType = -1;
					pendingSetAsTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop need a service. Prev and next use the service
	 * when it is on this playlist; otherwise they move only the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the local playlist to the service and starts from its current
					// index, or 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", currentTrack);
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
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	 * The item id is the playlist position and the group id selects the action. An id of -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item in pendingItem and shows the progress dialog; onPrepareDialog
		// then starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			// Groups 1 to 3 first make sure the app may write system settings, then go through the
			// storage permission check. Each is skipped when its menu option is turned off.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestSetAsPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestSetAsPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestSetAsPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Share uses buildNowPlayingText for the chosen item, with the LabelFormatter fallback
			// when that text is empty.
			case 4:
				if (showShareContextOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, LabelFormatter.getLabel(this, listeningIndex)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator. Intents
						// that differ only in extras and share a request code resolve to the same
						// PendingIntent, so with flags 0 a later download would keep the first
						// request's extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
								Audio238414_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
						}
						// The play intent carries a second PendingIntent, with its own request
						// code, that starts the playlist manager's load of the saved JSON.
						Intent loadIntent = Audio238414_PlaylistManager.createLoadIntent(this, "Audio238414_playlist.json");
						playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service starts the download directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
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
			// Download without autoplay, through the bound service or an intent. Live streams and
			// non-cacheable items are ignored.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the chosen row.
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of this playlist in the
			// service. startIndex and autoplay are reset before the intent is sent.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// restart the track from the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// When the row is the service's current track, playback is sought to 0. In
					// either branch a bound cache service has the item's size reset to 0, and the
					// list is redrawn only if one of the branches ran.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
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
			// Removes the item from the cache through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFromCache(audioItem.uri);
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
	 * Sets up the control bar and list, restores dialog and menu state from the bundle, and
	 * chooses how the playlist arrives.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio238414_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to -1 (View.NO_ID), the inflated layout keeps its own id.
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
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			// A pendingItem in the bundle means a fetch was in flight. It counts as restoring
			// track info, so the playlist load below uses a zero max age.
			pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a track to play once the service and the playlist are both
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlay = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist.
		// Otherwise an expandable playlist is loaded from the saved file, and a fixed one is built
		// directly from the resource arrays and shown at once.
		if (!Audio238414_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio238414_track_types,
					R.array.Audio238414_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio238414/playlist_45";
				Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio238414_track_files,
						R.array.Audio238414_track_titles, R.array.Audio238414_track_descriptions,
						R.array.Audio238414_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		} else {
			// A fresh start while the manager is busy still has to learn whether the playlist is
			// expandable; on recreation the bundle already supplied that.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238414_track_types,
						R.array.Audio238414_track_files);
			}
			if (Audio238414_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// Passing -1 makes updateControlColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		updateControlColors(-1);
	}

	/**
	 * The details dialog inflates trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset; OK or a cancel clears showingTrackInfo. The
	 * progress dialog is indeterminate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch with interruption and
				// removes the dialog, so the next show rebuilds it. With no task running, nothing
				// is done.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The refresh item is kept only for playlists that need it, and a progress request made before
	 * the menu existed is replayed. The share item is pinned to the action bar or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished fetch and drops the pending item and the service reference.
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
	 * Share builds its text from the service's now-playing text, plus the URI for a remote item.
	 * Without a service track it uses the playlist's current item, and it falls back to a
	 * LabelFormatter label when the text is empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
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
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, LabelFormatter.getLabel(this, listeningIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items apply the mode and then report unhandled, so the superclass also
			// receives them.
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
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and a playback snapshot each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Fills the two managed dialogs each time they are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each section (artist, album, year, stream metadata, description) shows its heading,
			// rule and text only when its text is non-empty; otherwise all three are GONE. An
			// empty title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// The fetch starts here, so it starts again whenever the progress dialog is prepared,
			// including after recreation with a restored pendingItem.
			final AudioItem requestedItem = pendingItem;
			if (requestedItem != null) {
				// A live stream's metadata is fetched only when its URL differs from lastBadHtml;
				// otherwise the details show at once with empty metadata.
				if (requestedItem.type.isLiveStream()) {
					if (isNewErrorPage(requestedItem.uri)) {
						pendingItem = requestedItem;
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio238414$TrackInfoListener(this, requestedItem));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{requestedItem.uri});
						return;
					}
					showTrackInfo(requestedItem, TrackInfo2.empty());
					return;
				}
				pendingItem = requestedItem;
				TrackInfoCallback tagsListener = new Audio238414$TrackInfoReceiver(this, requestedItem);
				// Assets are opened under the playlist's folder, or the default folder when there
				// is no playlist. Folder Audio238414/playlist_45 and uri a.mp3 give
				// Audio238414/playlist_45/a.mp3; an empty folder leaves the uri alone.
				if (requestedItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
					pendingTask = assetTask;
					try {
						String uri = requestedItem.uri;
						String folder = playlist != null ? playlist.folder : "Audio238414/playlist_45";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the details dialog still opens with the
						// item's title and description.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									setShoutcastTrackInfo(requestedItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				// All other items are read from their URI.
				StreamInfoTask urlTask = new StreamInfoTask(tagsListener);
				pendingTask = urlTask;
				urlTask.execute(new String[]{requestedItem.uri});
				return;
			}
			// No pending item, as after process death: close the progress dialog and tell why.
			if (handler != null) {
				handler.post(new Audio238414$TrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes. Any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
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
	 * The request code is the set-as type from requestSetAsPermission. A grant starts the service
	 * for the stored track, a denial does nothing, and the pending values are cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingSetAsTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingSetAsTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingSetAsTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSetAsType = -1;
		pendingSetAsTrack = -1;
	}

	/**
	 * For manager-backed playlists, an EXPANDED status triggers another expansion, and SAVED
	 * triggers a reload of the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio238414_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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

	/**
	 * Marks a retained configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and menu state that onCreate restores, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the details dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers, then draws the controls from
	 * whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bind while the first is still connecting; playTrackAt also
		// sets it when it binds.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside the
		// app's process reach them. Each is created only when onStop has cleared it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BelvoBex.Audio238414.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerControls();
	}

	/**
	 * Undoes onStart. It saves a manager-backed playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and clears the cached
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio238414_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Clearing both flags lets the next onStart bind again.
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
		titleView = null;
		seekBar = null;
		hideRefreshAction();
		stopStatusBlink();
	}

	/**
	 * A background of -1 means no swatch color, so the control bar background is left as it is.
	 * The foreground goes to updateControlColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		updateControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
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
	 * Receives the playlist manager's results and installs the playlist they deliver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new playlist is decided against the old one,
				// before it is replaced. The answer is false with no service, and true when the
				// service has no playlist or one matching ours.
				boolean audioServiceMatchesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					audioServiceMatchesPlaylist = false;
				}
				// The modes are read before the swap, so the saved preferences override whatever
				// the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio238414_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// the loaded playlist doesn't have our modes, merge them
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Saving writes the merged modes back to the playlist file.
					savePlaylist();
					if (audioServiceMatchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startStatusBlink();
					}
				}
				return;
			}
			if ("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// re-expand the playlist if file doesn't exist
				expandPlaylist();
				return;
			}
			// Handled like a load, but the expansion was already asked to save its result, so
			// nothing is saved here, and the refresh progress stops at the end.
			if ("com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServiceMatchesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					audioServiceMatchesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio238414_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// the loaded playlist doesn't have our modes, merge them
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (audioServiceMatchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// An ERROR broadcast with status ERROR_EXPANDING stops the refresh progress.
			// PlaylistStatus.valueOf throws if the status name is unknown.
			if (!"com.BelvoBex.Audio238414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.BelvoBex.Audio238414.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	/**
	 * Reacts to the audio service's broadcasts only while the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on anything else,
				// including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button, the new title and a zeroed time. Stopped
					// blanks the title unless it already reads no_track. Playing redraws all
					// controls. Paused shows play and starts the blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;
					default:
						break;
				}
				// Each state change redraws the list so the rows reflect it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Seek broadcasts move the bar and the label when the bar is attached.
			if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int dstPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(dstPosition);
					setCurrentTimeText(TimeFormatter.format(dstPosition));
				}
				return;
			}
			// An empty text shows no_track. While the service is stopped, a new text blanks the
			// title instead, unless the title already reads no_track.
			if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
				return;
			}
			// Error broadcasts show their message as the title.
			if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action) && "com.BelvoBex.broadcast.ERROR".equals(action)) {
				String title = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}
	}

	// brings the cache state of every playlist item in line with the files and the player
	final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * The activity whose playlist, services and list this task reads; it must be set before
		 * execute.
		 */
		Audio238414 activity;

		/**
		 * Returns whether any cache record changed. With the audio service bound it also updates
		 * play states; without it, only the cached flag and DOWNLOADED records are reconciled. The
		 * loop checks isCancelled on each item, so a cancel from onStop ends it early.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentList = activity.playlist;
			boolean changed = false;
			if (currentList != null && activity.audioCacheService != null) {
				boolean usePrivateCache = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioKey = item.uri;
						boolean activeItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(audioKey)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioKey);
							// A record flagged cached is unflagged when private caching is off or
							// its file is gone. A DOWNLOADED record without the flag gains it when
							// caching is on and the file exists; otherwise it falls back to NONE.
							if (cacheItem.cached) {
								if (!(usePrivateCache && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(audioKey, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (usePrivateCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(audioKey, true);
								} else {
									activity.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued records start downloading when auto-download is enabled. A
							// PLAYING or STREAMING record that is no longer the service's current
							// item is marked STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !activeItem)) {
								activity.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The item the service is on becomes STREAMING or PLAYING while playing
						// and PAUSED while paused, and each run counts this as a change.
						if (currentPlaylist && activeItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioKey = item.uri;
						if (activity.audioCacheService.containsItem(audioKey)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioKey);
							if (cacheItem.cached) {
								if (usePrivateCache && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(audioKey, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (usePrivateCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(audioKey, true);
								} else {
									activity.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only when the run was not cancelled and something changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
