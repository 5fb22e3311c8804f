/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onStart binds AudioService
 * and AudioCacheService and registers local broadcast receivers; onStop saves, unbinds and
 * unregisters them again. Player state and progress reach the UI through AudioServiceReceiver
 * broadcasts and the progressUpdater runnable. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio237861_PlaylistManager, which hands the result back
 * through its static current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * Shuffle and repeat modes live in SharedPreferences, and ringtone requests wait in
 * pendingRequestCode and pendingRequestType while write-settings and storage permissions are asked
 * for.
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
import android.content.res.AssetManager;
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

import com.BelvoBex.Playlist.RepeatMode;
import com.BelvoBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio237861 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether the
	 * parent screen can be reached under the material theme.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	private static boolean defaultEnabled = true;

	// Broadcast receiver that receives broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Receives and processes broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts if this activity is not playing this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as an enum name string; the sender must supply a name that
				// matches an AudioService.PlaybackState constant, because valueOf throws for an
				// unknown or null name.
				String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
				int playerType = intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets the seek bar, the elapsed time and the buttons, and stops the
					// paused-state blinking of the time text.
					case Stopped:
						int seekMax = 0;
						// onStop sets seekBar to null, so it is looked up again here in case this
						// broadcast comes before refreshPlaybackUi has run.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(seekMax);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The no-track message, or the initial null, is kept as it is; any other
						// text, which would be the last track's title, is cleared to blank.
						if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTitleText(BLANK);
						}
						break;

					// The title and the pause button are updated as soon as loading starts, so the
					// screen shows the coming track before the player reports Playing.
					case Preparing:
						// The player is loading data
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// refreshPlaybackUi reads the duration again, sets the seek bar maximum
						// and starts the one-second progressUpdater loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// While paused, the blinker toggles the elapsed time text between visible and
					// invisible until stopBlink runs.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;

					default:
						break;
				}
				// Rows show per-track state, so the whole list is redrawn after every state
				// change; recyclerView is assumed to be set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackUi takes from getDuration, and TimeFormatter turns it into
					// the elapsed-time text.
					int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message. When the player is
				// stopped and a real title is already shown, the new text is replaced by blank;
				// for example, with "Song A" shown and "Song B" arriving while stopped, the title
				// becomes empty.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = BLANK;
						}
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (errorMessage != null) {
					setTitleText(errorMessage);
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
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; handling
	 * them changes no field of this activity.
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

	// Broadcast receiver that receives broadcasts from the PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Receives and processes broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before this.playlist is replaced: it becomes true when the service
				// has no playlist or still holds the one this screen showed, so the service should
				// follow the new one. When true, audioService is known to be non-null.
				boolean playerReplaced = false;

				if (audioService != null) {
					if ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(Audio237861.this.playlist)) {
						playerReplaced = true;
					}
				}

				// The modes are read before the playlist field changes, because getRepeatMode and
				// getShuffleMode fall back to the current playlist's modes; the loaded playlist
				// then takes the persisted modes instead of those stored with it.
				RepeatMode loadedRepeatMode = getRepeatMode();
				ShuffleMode loadedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio237861_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio237861.this.playlist = loadedPlaylist;
					Audio237861.this.playlist.repeatMode = loadedRepeatMode;
					Audio237861.this.playlist.shuffleMode = loadedShuffleMode;

					// currentPlaylistCheck carries the service's current track index over into the
					// loaded playlist before the list is drawn, so the playing row stays
					// highlighted.
					currentPlaylistCheck(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the playlist back through the manager with the current modes applied.
					savePlaylist();

					if (playerReplaced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar and buttons are refreshed against the new playlist object;
					// isPlayingThisPlaylist compares against it from here on.
					refreshPlaybackUi();

					// Blinking restarts when the service is paused on this playlist, matching what
					// the Paused broadcast would have done.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so the playlist is rebuilt from the resource
				// arrays by expansion; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for PLAYLIST_LOADED, except that no save is started here,
				// since expandPlaylist asks the manager to save after expanding.
				boolean playerReplaced = false;

				if (audioService != null) {
					if ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(Audio237861.this.playlist)) {
						playerReplaced = true;
					}
				}

				RepeatMode loadedRepeatMode = getRepeatMode();
				ShuffleMode loadedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio237861_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio237861.this.playlist = loadedPlaylist;
					Audio237861.this.playlist.repeatMode = loadedRepeatMode;
					Audio237861.this.playlist.shuffleMode = loadedShuffleMode;

					currentPlaylistCheck(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playerReplaced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh progress indicator is hidden even when no playlist came back, so it
				// cannot keep spinning.
				hideRefreshMenu();

			} else if ("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.BelvoBex.Audio237861.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status comes as an enum name; only ERROR_EXPANDING has an effect, hiding the
				// refresh indicator that expandPlaylist showed.
				String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Colour used for the transport buttons, the time and title text and the active state of the
	 * shuffle and repeat indicators; applyThemeColors overwrites it.
	 */
	private int accentColor = 0xDFFFFFFF;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background task that reconciles cache entries with the playlist; onStop cancels it and
	 * clears the field.
	 */
	private Audio237861.CacheSyncTask cacheTask;

	/**
	 * Builds share text in the form title (artist, album, year), leaving out the missing parts and
	 * their commas, adds the URI for remote items, falls back to the URI when there is no title,
	 * and wraps the result in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = BLANK;
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				description = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// Example: title "Song", no artist, album "Alb", year "1999" gives "Song (Alb,
				// 1999)"; with artist "Ann" as well it gives "Song (Ann, Alb, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						if (haveAlbum) {
							description += album;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}

				// A remote track gets its URI after a space, so the shared text carries a link to
				// the stream.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// Without a title the URI alone is described; an empty or null URI leaves the
				// description blank.
				String fileName = item.uri;
				if (fileName != null && (fileName.length() > 0)) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio237861_activity_title);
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
		// The parent activity class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Sets the track as a ringtone or sound once the storage permission is granted
	private void handleRingtoneRequest(int requestCode, int item) {
		// Stored first so the request outlives the permission dialogs; onRequestPermissionsResult
		// reads pendingRequestType, which is the list position of the track.
		pendingRequestCode = requestCode;
		pendingRequestType = item;

		// requestCode is also used as the permission request code. This works because
		// REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND and REQUEST_SET_ALARM_SOUND equal
		// the matching PERMISSIONS_REQUEST_SET_* values, 1, 2 and 3, which
		// onRequestPermissionsResult switches on.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a Yes/No dialog comes first; Yes asks for the
			// permission, while No or dismissing it clears the pending request so nothing runs
			// later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
							      new DialogInterface.OnClickListener() {
								      @Override
								      public void onClick(DialogInterface dialog, int which) {
									      switch (which) {
										      case DialogInterface.BUTTON_POSITIVE: {
											      ActivityCompat.requestPermissions(Audio237861.this,
													      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
													      pendingRequestCode);
										      }
										      break;

										      case DialogInterface.BUTTON_NEGATIVE: {
											      pendingRequestType = -1;
											      pendingRequestCode = -1;
										      }
										      break;

										      default: {
											      pendingRequestType = -1;
											      pendingRequestCode = -1;
										      }
										      break;
									      }
								      }
							      },
							      new DialogInterface.OnCancelListener() {
								      @Override
								      public void onCancel(DialogInterface dialog) {
									      pendingRequestType = -1;
									      pendingRequestCode = -1;
								      }
							      });
				return;
			} else {
				// Without a rationale the system dialog is shown at once; the work carries on in
				// onRequestPermissionsResult, so this call returns without setting the sound.
				ActivityCompat.requestPermissions(Audio237861.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				return;
			}
		}

		// Reached only when storage permission is already granted: the request code picks the
		// RingtoneManager type for the track at position item.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setAsRingtoneOrSound(item, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtoneOrSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setAsRingtoneOrSound(item, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared so a later settings or permission result does not run this request again.
		pendingRequestType = -1;
		pendingRequestCode = -1;
	}

	// Load the playlist from disk
	private void loadPlaylist(long maxAge) {
		// maxAge tells the manager how old a saved playlist file may be before it is not used;
		// callers pass 0 after a restart with track info pending, or 86400000 ms, which is 24
		// hours.
		Intent intent = new Intent("com.BelvoBex.Audio237861.PlaylistManager.action.LOAD",
				null, this, Audio237861_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		String appTheme = "material";
		// The theme name is fixed, so reachability depends only on what ActivityHelper decides for
		// this activity.
		return activityHelper.isReachable(this, appTheme);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the system write-settings screen, permission is checked again with
		// canWriteSettings rather than taken from resultCode; if granted, the pending request runs
		// through handleRingtoneRequest, which next checks storage permission, and otherwise it is
		// dropped.
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
					handleRingtoneRequest(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		// Items built by onCreateItemContextMenu carry the list position as item id and the action
		// category as group id, so the two are decoded here.
		int position = item.getItemId();

		int category = item.getGroupId();
		// A position of -1 does not come from this activity's items, so the superclass handles it.
		if (position != -1) {
			switch (category) {
				case CATEGORY_TRACK_INFO:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							// The track is kept in pendingItem; showDialog then leads to
							// onPrepareDialog, which starts the lookup of metadata for
							// pendingItem.
							pendingItem = playlistItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					result = true;
					break;

				case CATEGORY_RINGTONE: {
					// Setting a sound needs write-settings permission first; without it the
					// request is parked and a dialog sends the user to the system screen, and
					// onActivityResult resumes the request.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleRingtoneRequest(REQUEST_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
						}
					}
				}
				result = true;
				break;

				case CATEGORY_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleRingtoneRequest(REQUEST_SET_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
					}
				}
				result = true;
				break;

				case CATEGORY_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleRingtoneRequest(REQUEST_SET_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
						}
					}
				}
				result = true;
				break;

				case CATEGORY_SHARE: {
					Intent intent = null;
					if (shareEnabled) {
						String description = BLANK;

						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(position);
							if (playlistItem != null) {
								description = describeItem(playlistItem);

								// Falls back to a generic listening message built from the default
								// label when describeItem yields nothing.
								if (description.length() == 0) {
									description = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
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
				}
				result = true;
				break;

				case CATEGORY_DOWNLOAD_AUTOPLAY: {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						// Only cacheable tracks that are not live streams can be downloaded; other
						// choices are ignored but still count as handled.
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator.
							// PendingIntents with the same request code and equal intents are
							// matched by the system regardless of extras, so shared codes could
							// make one download carry another track's index.
							int requestCode = IdGenerator.next();
							Playlist playlist = Audio237861.this.playlist;
							String title = playlistItem.title;
							Intent audioIntent = new Intent(
									"com.BelvoBex.audio.action.PLAY",
									null, Audio237861.this, AudioService.class);
							audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
							audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist.id);
							}
							// The service gets the manager's action prefix and a PendingIntent
							// that reloads the playlist file, so it can rebuild the playlist when
							// the download finishes.
							audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
									Audio237861_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								audioIntent.putExtra("com.BelvoBex.extra.TITLE", title);
							}

							Intent playlistLoadIntent = Audio237861_PlaylistManager.createLoadIntent(
									Audio237861.this, PLAYLIST_FILENAME);
							audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio237861.this,
											IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent autoPlayPendingIntent = PendingIntent.getService(Audio237861.this,
									requestCode, audioIntent, 0);
							if (autoPlayPendingIntent != null) {
								// When the cache service is bound it is called directly; otherwise
								// it is started with an intent carrying the same URI, autoplay
								// flag and PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(playlistItem.uri, false,
											true, autoPlayPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", playlistItem.uri);
									cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT",
											autoPlayPendingIntent);
									startService(cacheIntent);
								}
								String eventName = getEventName();
								String activityName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				result = true;
				break;

				case CATEGORY_DOWNLOAD:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
							// Same two routes as the autoplay download, with autoplay false and no
							// PendingIntent.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", playlistItem.uri);
								cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(playlistItem.uri);
							}
						}
					}
					result = true;
					break;

				case CATEGORY_REMOVE_FROM_CACHE:
					// Needs the bound cache service; without it the choice has no effect.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							audioCacheService.cancelDownload(playlistItem.uri);
						}
					}
					result = true;
					break;

				case CATEGORY_PLAYLIST_ITEM:
				case CATEGORY_PLAY: {
					// Row taps and the Play menu entry share this path; playTrack hands the
					// playlist to the service and starts the chosen index.
					playTrack(position);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
				result = true;
				break;

				case CATEGORY_PAUSE: {
					if ((audioService != null) && (playlist != null)) {
						// Acts only when the service plays this playlist and the row is its
						// current track, so pausing another row does not pause the playing track.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// startIndex and autoplay are reset before the command, matching what
							// other play, pause and stop paths do.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent audioIntent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
				}
				result = true;
				break;

				case CATEGORY_STOP: {
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent audioIntent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
				}
				result = true;
				break;

				case CATEGORY_CANCEL_DOWNLOAD: {
					boolean changed = false;
					if ((audioService != null) && (playlist != null)) {
						// For the current track the player also seeks to 0. The recorded size is
						// reset to 0 when the cache service is bound; for other tracks nothing
						// changes without it.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(position), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(position), 0);
								changed = true;
							}
						}
						// The list is redrawn only when something changed, so the row's download
						// state updates.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				result = true;
				break;

				case CATEGORY_DELETE_MENU:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							// Deletion of the cached file goes to the bound service, or to a
							// started service by intent when not bound.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", playlistItem.uri);
								startService(cacheIntent);
							} else {
								audioCacheService.deleteFromCache(playlistItem.uri);
							}
						}
					}
					result = true;
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout is set up first, then saved state is restored, and only then is it decided how
		// the playlist is obtained, because that decision reads showingTrackInfo and pendingItem.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio237861_activity_title);

		// Inflate the music controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
		// visibility often.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later code calls recyclerView.getAdapter without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultColor -1 means not chosen yet; the default label id is used when share text has
		// no description.
		if (defaultColor == -1) {
			defaultColor = LabelFormatter.getDefaultLabelId(this);
		}

		boolean isRestart = false;

		if (savedInstanceState != null) {
			// A non-null pendingItem means a track info lookup was under way, so isRestart forces
			// a fresh load with maxAge 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isRestart = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index passed by the caller to play once the service is connected and the
			// playlist is ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist, as judged from the track type and file
		// resource arrays, is loaded through the manager; any other playlist is built here from
		// the resource arrays and shown at once.
		if (!Audio237861_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio237861_track_types, R.array.Audio237861_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 when track info was showing or pending, so a saved file is not reused;
				// otherwise 86400000 ms, one day.
				long maxAge = (showingTrackInfo || isRestart) ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio237861/playlist_0";
				expander = expander.fromResources(this,
						R.array.Audio237861_track_files,
						R.array.Audio237861_track_titles,
						R.array.Audio237861_track_descriptions,
						R.array.Audio237861_track_types);
				// The expander takes the persisted shuffle and repeat modes, so the built playlist
				// starts in the user's last modes.
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		} else {
			// The manager is busy, so no new job is started and the result arrives by broadcast;
			// the flags are only worked out here on a first start, since a restart restored them
			// above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio237861_track_types, R.array.Audio237861_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running shows the refresh progress, or delays it until the menu
			// exists.
			if (Audio237861_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stored as the starting rotation.
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to read the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				View v = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = v;

				AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(v)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
				dialog = alert;
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup task and removes the dialog, so
				// the next showDialog creates a new one instead of reusing it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is what showRefreshMenu expands; if expansion started before the menu
		// existed, startProgressWhenReady is true and the progress starts now.
		if (needRefreshAction) {
			MenuItem menuItem = menu.findItem(R.id.refresh);
			refreshItem = menuItem;
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the superclass overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its result is not delivered to a destroyed activity;
		// audioService is dropped along with pendingItem.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;

			case R.id.shuffle_mode_on:
				// The shuffle entries return false, so the superclass also gets a chance to handle
				// them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat entries change nothing without a playlist and then pass to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share: {
				String description = BLANK;

				// The service's now-playing text is used when it has a track and the text is not
				// the no-track message; a remote item also gets its URI. Without a service track,
				// the playlist's current item is described instead.
				if ((audioService != null) && audioService.hasTrack()) {
					description = audioService.getNowPlayingText();
					if ((description != null) && (description.length() > 0) && !(description.equals(getString(R.string.no_track)))) {
						description = getString(R.string.listening_to, description);
					} else {
						description = BLANK;
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += item2.uri;
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						description = describeItem(playlist.getCurrentItem());
					}
				}

				// An empty description falls back to the default label, so the share sheet always
				// gets some text.
				if (description.length() == 0) {
					description = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(sendIntent);
			}
			break;

			case R.id.refresh: {
				// The scroll position is saved first so refreshList can restore it once the
				// expanded playlist comes back.
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
			}
			break;

			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Scroll position, playback state and current track index are written to the activity's
		// preferences every time it leaves the foreground.
		saveListPosition();
		resumeFromRetain = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filled only while showingTrackInfo is set and the view exists; otherwise the
				// dialog shows what it had before.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing title shows the track_has_no_title text instead of an empty
						// line.
						String s = BLANK;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							s = trackInfoTitle;
						} else {
							s = getString(R.string.track_has_no_title);
						}
						titleText.setText(s);
					}

					// Each section has a heading, a divider line and a text; all three are shown
					// or hidden together, depending on whether the field has text.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Posted so it runs after layout, when the description has its height;
							// scrolling earlier could not reach the saved trackInfoScrollY.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem pendingTrack = pendingItem;
				if (pendingTrack != null) {
					// Live streams are looked up with StreamInfoTask2 unless the URL equals
					// lastBadHtml; in that case empty info is shown at once instead of querying
					// again.
					if (pendingTrack.type.isLiveStream()) {
						String url = pendingTrack.uri;
						if (hasNewHtml(url)) {
							pendingItem = pendingTrack;
							StreamInfoTask2.Listener listener = new Audio237861$16(this, pendingTrack);

							StreamInfoTask2 task2 = new StreamInfoTask2(listener);
							trackInfoTask = task2;
							task2.execute(new String[] {url});
						} else {
							showTrackInfo(pendingTrack, TrackInfo2.empty());
						}
					} else {
						pendingItem = pendingTrack;
						TrackInfoCallback listener = new Audio237861$17(this, pendingTrack);

						// Assets are read through a file descriptor from the AssetManager, while
						// other tracks are fetched by URL with StreamInfoTask.
						if (pendingTrack.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								AssetFileDescriptor afd;
								String path = pendingTrack.uri;
								// Asset paths are relative to the playlist folder; for example,
								// folder "Audio237861/playlist_0" and uri "a.mp3" open
								// "Audio237861/playlist_0/a.mp3". An empty folder leaves the uri
								// as it is.
								String folder = (playlist != null) ? playlist.folder : "Audio237861/playlist_0";
								if ((folder != null) && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetManager assets = getAssets();
								afd = assets.openFd(path);
								task.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio237861$18(this, pendingTrack));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							String url = pendingTrack.uri;
							task.execute(new String[] {url});
						}
					}
				} else {
					// Without a pending item there is nothing to look up; the follow-up runnable
					// is posted to the handler.
					if (handler != null) {
						handler.post(new Audio237861$19(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL ticks the shuffle-on entry.
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio237861_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		resumeFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The track info dialog's scroll offset is read from its live view at save time, since it
		// is not tracked while the user scrolls.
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
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type setting is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			// bindRequested stops a second bind while the first connection has not yet called
			// onServiceConnected.
			if (!bindRequested) {
				bindRequested = true;
				Intent audioIntent = new Intent("com.BelvoBex.audio.action.START",
						null, this, AudioService.class);
				audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound like the audio service, so cacheServiceConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelvoBex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BelvoBex.Audio237861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BelvoBex.Audio237861.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows the stopped, no-track state; onServiceConnected
		// calls it again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saving is skipped while the manager is saving or expanding, so two writes of the
			// playlist file do not overlap.
			if (!Audio237861_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Cleared so the next onStart binds again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again later, through setTitleText and
		// refreshPlaybackUi.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor, int primaryQualifierColor) {
		if (themeColor != -1) {
			toolbarColor = themeColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryQualifierColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, persists the
	 * mode under STATE_REPEAT_MODE with a synchronous commit, and shows the toast when a message
	 * is given.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The local playlist is shuffled at once when SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when hasSameOrder reports a different order, which avoids shuffling a second
	 * time when it already matches the local one; without a local playlist it is always
	 * reshuffled.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needReorder = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needReorder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The mode is persisted under STATE_PLAYLIST_MODE so loadShuffleMode finds it on
				// the next start.
				editor.putString(STATE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setTitleText(String title) {
		// statusText keeps the text shown, for instance-state saving and for comparisons against
		// the no-track message elsewhere.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused, so rapid toggles replace the message instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, BLANK, Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Fills the track info fields shown by the track info dialog
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String infoText = BLANK;
		// Compares by identity with TrackInfo2.empty(), so the placeholder returned there is what
		// marks "no info".
		if ((info == null) || (info == TrackInfo2.empty())) {
			trackInfoTitle = item.title;
			infoText = BLANK;
		} else {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online, zero as offline.
			infoText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSep + getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = infoText;
		trackInfoArtist = BLANK;
		trackInfoAlbum = BLANK;
		trackInfoYear = BLANK;
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once and posts the dialog switch to handler, which was created
	 * with the activity, so the dialogs change on that thread whatever thread the lookup result
	 * came from.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True while the track info dialog is open; saved in onSaveInstanceState and used in onCreate
	 * to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	private void updatePlayPauseButtons(boolean setPause) {
		// The pause button shows, and play hides, only when setPause is true and the service plays
		// this playlist; otherwise play shows.
		boolean showPlay = setPause && this.isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Picks the icon for the mode and tints it: OFF uses tintColor, ONE_TRACK and ALL_TRACKS use
	 * accentColor. The last setColorFilter call overrides the filters set inside the switch.
	 */
	private void updateRepeatIndicator(RepeatMode playlistMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int indicatorColor = tintColor;
			switch (playlistMode) {
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = tintColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = accentColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorColor = accentColor;
					break;
			}
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and turns it accentColor; SEQUENTIAL uses the shuffle
	 * icon in tintColor. The final call sets the colour.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int indicatorColor = tintColor;
			switch (playlistMode) {
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = tintColor;
					break;

				case SHUFFLE:
					indicatorColor = accentColor;
					break;
			}
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//===========================================================================================
	//===========================================================================================

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio237861 owner;

		@Override
		protected final Boolean doInBackground(Object... arg0) {
			boolean changed = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean cacheOnQueue = CachePrefs.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isOurPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is compared
					// instead of null, so no row is treated as the current one.
					AudioItem currentItem = isOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int len = owner.playlist.size();
					// The loop stops early once the task is cancelled, as happens in onStop.
					for (int i = 0; (i < len) && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
								// An entry marked cached loses the flag when caching is disabled
								// or its file is gone.
								if (cacheItem.cached) {
									if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(fileName, true);
									} else {
										owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// With auto-download on, queued items that can be cached and are
								// not live streams are downloaded now.
								if (cacheOnQueue && (itemState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING)
										   || (itemState == CacheItem.CacheState.STREAMING)) {
									if (!isOurPlaylist || !isCurrentItem) {
										owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track gets its status from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged when
							// stopped.
							if (isOurPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(
												fileName,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setItemStatus(
												fileName,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else {
									if (owner.audioService.isPaused()) {
										owner.audioCacheService.setItemStatus(
												fileName,
												CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player only the cached flags are reconciled; the continue
					// statements skip entries that need no change, so changed stays false for
					// them.
					int len = owner.playlist.size();
					for (int i = 0; (i < len) && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (owner.audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
								if (cacheItem.cached) {
									if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(fileName, true);
									} else {
										owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.audioCacheService;
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task's result is discarded; otherwise the list is redrawn only when an
			// entry changed.
			if (!isCancelled()) {
				if (changed) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	//=================================================================================================================
	// private
	//=================================================================================================================

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException, and the callers shown pass only the three handled types.
	 */
	private String getTypeLabel(int type) {
		int resourceId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	private int tintColor = 0xDFFFFFFF;

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Checks whether a cached file exists in the audio cache
	private boolean cacheFileExists(String cacheFile) {
		// False for a missing service or an empty name; otherwise the name is resolved to a path
		// by the cache service and checked on disk.
		return (audioCacheService != null) && (cacheFile != null) && (cacheFile.length() > 0)
				&& new File(audioCacheService.getFilePath(cacheFile)).exists();
	}

	private static final String BLANK = "";
	/**
	 * Group ids for context menu items, decoded by onContextItemSelected; the values must stay
	 * distinct so each item maps to one action.
	 */
	private static final int CATEGORY_RINGTONE = 1;
	private static final int CATEGORY_NOTIFICATION_SOUND = 2;
	private static final int CATEGORY_ALARM_SOUND = 3;
	private static final int CATEGORY_SHARE = 4;
	private static final int CATEGORY_TRACK_INFO = 6;
	private static final int CATEGORY_DOWNLOAD_AUTOPLAY = 11;
	private static final int CATEGORY_DOWNLOAD = 12;
	private static final int CATEGORY_REMOVE_FROM_CACHE = 13;
	private static final int CATEGORY_PLAYLIST_ITEM = 14;
	private static final int CATEGORY_PLAY = 15;
	private static final int CATEGORY_PAUSE = 16;
	private static final int CATEGORY_STOP = 17;
	private static final int CATEGORY_CANCEL_DOWNLOAD = 18;
	private static final int CATEGORY_DELETE_MENU = 19;

	/**
	 * Dialog ids for the managed dialogs in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Equal to the matching REQUEST_SET_* values, because handleRingtoneRequest passes its request
	 * code on as the permission request code.
	 */
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final String PLAYLIST_FILENAME = "Audio237861_playlist.json";
	/**
	 * Shuffle and repeat modes live in this named preference file, while the list position and
	 * track state use the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.BelvoBex.AudioActivity";
	private static final int REQUEST_CHECK_SETTINGS = 50;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_TRACK_INDEX = "currentTrack";
	private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
	private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Set by serviceConnection and null until the service connects; onDestroy clears it. Most
	 * callers check it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private boolean autoPlayPending;
	private boolean resumeFromRetain;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private int toolbarColor;
	// The playlist shown by this activity
	private Playlist playlist;
	/**
	 * The running metadata lookup; it is cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * pendingRequestType holds the track's list position and pendingRequestCode one of the
	 * REQUEST_SET_* values; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestCode = -1;
	/**
	 * The last URL whose stream info came back unusable; hasNewHtml skips new lookups for it, and
	 * it is saved in instance state.
	 */
	volatile String lastBadHtml;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * -1 until onCreate assigns the default label id.
	 */
	int defaultColor = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Handles communication with the service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; its get can yield null, and the null
			// checks below cover that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this activity's playlist
					// without autoplay.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// A pending autoplay from the launching intent, or from autoPlayPending, runs
					// here once the service exists; both markers are then cleared so it runs once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}

			// The indicators are refreshed because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	private View trackInfoView;
	private MenuItem refreshItem;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder hand-over as the audio service connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			// The cache service is pointed at the shared cache file and merges in this activity's
			// own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoadAndMerge("Audio237861_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Runs on each blinker tick and toggles the elapsed-time text, so a paused track shows
	 * blinking time; stopBlink makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	private boolean titleBlinkState = false;

	private TrackInfoLoader trackInfoLoader;

	private final Handler handler = new Handler();

	/**
	 * Repeats every 1000 ms by reposting itself on the seek bar while the service is playing, and
	 * stops once it is not playing. A position of -1 shows "0:00".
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
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	private AudioServiceReceiver stateReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Seeds the manager with a playlist carrying the folder, source, owner and current modes, then
	 * asks the manager service to fill it from the resource arrays and save it. The result arrives
	 * as PLAYLIST_EXPANDED or ERROR, which hide the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio237861.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio237861_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio237861/playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio237861_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237861_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237861_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237861_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237861_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
	}

	/**
	 * Persisted preferences come first. loadRepeatMode returns a value whenever getPrefs does,
	 * defaulting to OFF, so the playlist, service and OFF fallbacks are reached only when getPrefs
	 * returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode loadedRepeatMode = loadRepeatMode();

		if (loadedRepeatMode == null) {
			if (playlist != null) {
				loadedRepeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					loadedRepeatMode = audioService.getRepeatMode();
				} else {
					loadedRepeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return loadedRepeatMode;
	}

	/**
	 * Same order as getRepeatMode: preferences, then playlist, then service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode loadedShuffleMode = loadShuffleMode();

		if (loadedShuffleMode == null) {
			if (playlist != null) {
				loadedShuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					loadedShuffleMode = audioService.getShuffleMode();
				} else {
					loadedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return loadedShuffleMode;
	}

	private boolean hasNewHtml(String url) {
		// True for a non-null URL that differs from lastBadHtml.
		return ((url != null) && !url.equals(lastBadHtml));
	}

	private void hideRefreshMenu() {
		// Collapses the refresh action view if the menu exists, and clears the flag so
		// onCreateOptionsMenu does not start it again.
		boolean result = false;
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = result;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode playlistMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String persistedValue = settings.getString(STATE_REPEAT_MODE, defaultValue);
			// The stored string must name a RepeatMode constant; valueOf throws for anything else.
			playlistMode = Playlist.RepeatMode.valueOf(persistedValue);
		}
		return playlistMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String persistedValue = settings.getString(STATE_PLAYLIST_MODE, defaultValue);
			// The stored string must name a ShuffleMode constant.
			playlistMode = Playlist.ShuffleMode.valueOf(persistedValue);
		}
		return playlistMode;
	}

	// Handles an item tapped in the list
	@Override
	public final void onItemClick(int which) {
		// Negative positions, such as a missing row, are ignored.
		if (which < 0) {
			return;
		}

		playTrack(which);
		String eventName = getEventName();
		String logItemName = getActivityTitleForAnalytics();
	}

	/**
	 * Selects the index, reads the row's item from the adapter, hands the playlist to the service
	 * and sends a play command with the index. Without an adapter item or a service nothing is
	 * sent.
	 */
	private void playTrack(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		AudioItem playlistItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playlistItem = (AudioItem) adapter.getItem(which);
		}

		if ((playlistItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent audioIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", which);
			startService(audioIntent);

			// Nulling titleView makes refreshPlaybackUi set the title to the new track, since it
			// replaces the title only when titleView is null or a placeholder is shown.
			titleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				bindRequested = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is missing; otherwise isSameAs decides.
		boolean yes = false;
		if (audioService != null) {
			if (playlist != null) {
				yes = playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return yes;
	}

	// Refresh the UI
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio237861);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				boolean isOurPlaylist;
				if (autoPlayTrack >= 0) {
					isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Autoplay starts only when the player is stopped, or paused on another
					// playlist; for example, with AutoPlayTrack 2 and the service stopped, track 2
					// plays. In either case the request is cleared so it runs once.
					if ((audioService.isStopped()) || (audioService.isPaused() && !isOurPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if ((audioService.isStopped()) || (audioService.isPaused() && !isOurPlaylist)) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
	}

	private void refreshPlaybackUi() {
		// Looked up again each time because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Controls are enabled only when the service plays this playlist; otherwise they show
			// the stopped, no-track state.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				int seekMax;
				String elapsedText;
				int currentPosition;

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekMax = audioService.getDuration();
					// The seek bar maximum is the duration, so positions from getPosition and the
					// POSITION_CHANGED broadcast map directly onto progress.
					seekBar.setMax(seekMax);

					// The title is taken from the service only when none is shown yet or the
					// no-track message is shown, so a status or error text is not overwritten
					// here.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						elapsedText = audioService.getNowPlayingText();
						setTitleText(elapsedText);
					}

					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						elapsedText = TimeFormatter.format(currentPosition);
					} else {
						elapsedText = "0:00";
						currentPosition = 0;
					}
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(elapsedText);

					seekMax = audioService.getDuration();
					String totalTime = BLANK;
					// A duration of -1 shows "0:00".
					if (seekMax != -1) {
						totalTime = TimeFormatter.format(seekMax);
					} else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);

					// Starts the one-second progressUpdater loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek only when this playlist is playing; the elapsed text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String grogText = TimeFormatter.format(progress);
								setCurrentTimeText(grogText);
							}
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
				setTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink() {
		// Requires currentTimeView to be set; afterwards the time is left visible.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void restoreListPosition() {
		// The list position is stored in the activity's own preferences, defaulting to the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row; -1, when none is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, index);
					// The playlist's playback state name and current index are stored along with
					// the position.
					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio237861.PlaylistManager.action.SAVE",
				null, this, Audio237861_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes to the manager through its static setter, not the intent, so it has to
		// be set before startService.
		Audio237861_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so it counts as granted.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same playlist
	private void currentPlaylistCheck(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's object is not the activity's playlist but represents the same
				// list, the service's current track is carried over to the loaded copy.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused only when it is valid in the loaded list and
					// points at the same item; otherwise the current item is searched by identity,
					// then by URI. For example, a track at service index 3 found at position 5 of
					// the loaded list becomes index 5.
					if ((newIndex == -1)
					    || !loadedPlaylist.isValidIndex(newIndex) || !AudioItem.areSame(loadedPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							newIndex = loadedPlaylist.indexOf(oldItem);
							if (newIndex == -1) {
								newIndex = loadedPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index that was not found, -1, leaves the loaded playlist's current index
					// as it was.
					if (loadedPlaylist.isValidIndex(newIndex)) {
						loadedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The loaded playlist takes the player's state so rows show playing or paused
				// correctly.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean hasTelephony() {
		// Devices reporting PHONE_TYPE_NONE cannot ring; a missing TelephonyManager counts as
		// having telephony.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private void requestWriteSettingsPermission(int requestCode, int requestCode2) {
		// requestCode2 is the list position and is stored as pendingRequestType.
		pendingRequestCode = requestCode;
		this.pendingRequestType = requestCode2;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
					      new DialogInterface.OnClickListener() {
						      @Override
						      public void onClick(DialogInterface dialog, int which) {
							      switch (which) {
								      case DialogInterface.BUTTON_POSITIVE: {
									      Intent intent = null;
									      // Yes opens the system write-settings screen for this
									      // package; its result comes back to onActivityResult as
									      // REQUEST_CHECK_SETTINGS, which resumes the pending
									      // request.
									      intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									      intent.setData(Uri.parse("package:com.BelvoBex"));
									      startActivityForResult(intent,
											      REQUEST_CHECK_SETTINGS);
								      }
								      break;

								      case DialogInterface.BUTTON_NEGATIVE: {
									      pendingRequestType = -1;
									      pendingRequestCode = -1;
								      }
								      break;

								      default: {
									      pendingRequestType = -1;
									      pendingRequestCode = -1;
								      }
								      break;
							      }
						      }
					      },
					      new DialogInterface.OnCancelListener() {
						      @Override
						      public void onCancel(DialogInterface dialog) {
							      pendingRequestType = -1;
							      pendingRequestCode = -1;
						      }
					      });
	}

	/**
	 * With -1 the accent colour is the text colour of the toolbar theme, when that theme attribute
	 * is set; otherwise the given colour is used. tintColor is then derived from accentColor for
	 * the toolbar theme and used for the shuffle and repeat icons.
	 */
	private void applyThemeColors(int qualifierColor) {
		int primaryColor;

		if (qualifierColor == -1) {
			primaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (primaryColor != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryColor));
			}
		} else {
			accentColor = qualifierColor;
		}
		tintColor = accentColor;
		primaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (primaryColor != 0) {
			tintColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, primaryColor), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		time = (TextView) findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(accentColor);
		}
	}

	// Set a track as the ringtone, notification sound, or alarm sound
	private void setAsRingtoneOrSound(int trackNumber, int type) {
		if (isExternalStorageMounted()) {
			AudioItem favoriteStation = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackNumber)) {
					favoriteStation = playlist.getItem(trackNumber);
				}
				if (favoriteStation != null) {
					if (!favoriteStation.type.isLiveStream()) {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", favoriteStation);
							intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	//=================================================================================================================
	// event listeners
	//=================================================================================================================

	@Override
	public void onClick(View view) {
		// A single click handler serves all the transport and indicator buttons registered in
		// onCreate, told apart by view id.
		if (view != null) {
			String eventName;
			int id = view.getId();
			if (id == R.id.pause) {
				if (audioService != null) {
					// Send the command to the service
					Intent audioIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.play) {
				if (audioService != null) {
					// Send the command to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Send the command to the service
					Intent audioIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist; otherwise only
				// the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(
							audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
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
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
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
				// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	// Displays the context menu for a playlist item
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Invalid indexes get no menu entries. Each entry uses the list position as item id and an
		// action category as group id, which onContextItemSelected decodes.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			// Get the specified playlist item
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Use the title of the item as the title of the menu
				menu.setHeaderTitle(item.title);

				// Add the Track Info item, which uses the list position as the identifier
				menu.add(CATEGORY_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add the Ringtone item if ringtones are enabled and the device can make calls
			if (ringtoneEnabled && hasTelephony()) {
				// The ringtone entry needs a device that can make calls as well as the enabled
				// flag.
				menu.add(CATEGORY_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			// Add the Notification Sound item if notification sounds are enabled
			if (notificationEnabled) {
				menu.add(CATEGORY_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			// Add the Alarm Sound item if alarm sounds are enabled
			if (alarmEnabled) {
				menu.add(CATEGORY_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Add the Share item if enabled
			if (shareEnabled) {
				menu.add(CATEGORY_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the progress once the menu is built.
	 */
	private void showRefreshMenu() {
		boolean doAnim = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			doAnim = false;
		}
		startProgressWhenReady = doAnim;
	}
}
