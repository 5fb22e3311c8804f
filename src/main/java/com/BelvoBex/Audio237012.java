/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a set of transport controls.
 * Playback is handed to a bound AudioService and downloads to a bound AudioCacheService, using
 * started-service intents before binding and direct calls afterwards. The playlist is either built
 * straight from resource arrays or obtained from Audio237012_PlaylistManager, which loads, expands
 * and saves it as a JSON file and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers; onStop saves,
 * unbinds and unregisters; onServiceConnected reconciles the activity's playlist with the one the
 * service already holds. Row context menus route by group id to ringtone and sound setting behind
 * two permission steps, sharing, a track info dialog and cache actions. Shuffle and repeat modes
 * persist in shared preferences and are read back through getShuffleMode and getRepeatMode.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so row taps and button presses both end in
 * playTrack, service intents or onContextItemSelected.
 */
public class Audio237012 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio237012_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static String getAnalyticsEventName() {
		// Lowercases the activity type string and appends a suffix, so the result is
		// "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * primaryColor and secondaryColor start from the same fixed ARGB value and keep it until
	 * applyColors replaces them. primaryColor tints play, pause, prev, next and the time and title
	 * texts, and marks an active shuffle or repeat indicator; secondaryColor tints an inactive
	 * indicator.
	 */
	private int toolbarColor, primaryColor = -536870913, secondaryColor = -536870913;
	/**
	 * Used only as the argument to LabelFormatter.getLabel when share text would otherwise be
	 * empty.
	 */
	int stationId = -1;
	/**
	 * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingPermissionTrack (row
	 * position) carry a context-menu request across the asynchronous WRITE_SETTINGS and storage
	 * permission flows; -1 in either field means no request is pending, and every exit path of
	 * those flows resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view was found. It is
	 * saved with the instance state and compared with the no_track string to decide whether a new
	 * title may overwrite the current one.
	 */
	private String statusText;
	/**
	 * Feature switches: the four sound and share flags decide which context-menu entries exist and
	 * whether onContextItemSelected acts on them, and shareMenuVisible keeps or removes the share
	 * item in the options menu.
	 */
	private boolean shareEnabled = true, shareMenuVisible = true, notificationEnabled = true,
			alarmEnabled = true, ringtoneEnabled = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast so that quick mode changes replace the message on screen
	 * rather than queue several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both service references are filled by the ServiceConnection callbacks and stay null until
	 * binding completes, so every use below checks them first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * bindRequested is set as soon as a bind is issued, before the connection arrives, so onStart
	 * and playTrack do not bind a second time while the first bind is pending; onStop clears it
	 * after unbinding.
	 */
	private boolean serviceBound = false, cacheBound, bindRequested = false;

	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item; retainingInstance
	 * is set when a non-configuration instance is retained and cleared in onPause;
	 * playlistExpandable says whether the playlist must go through the playlist manager.
	 */
	private boolean needRefreshAction = false, retainingInstance, playlistExpandable;
	/**
	 * progressWhenReady records that the refresh action should expand but the menu item did not
	 * exist yet; onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressWhenReady, autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
	 * playlist and the service are available, then reset to -1 so it fires only once.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;

	private ImageButton playButton, pauseButton;
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	/**
	 * Flipped by blinker on every tick; the current-time view is shown when it is true and hidden
	 * when it is false, which makes the time flash while playback is paused.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads the scroll position from it.
	 */
	private View trackInfoView;
	private TrackInfoLoader pendingLoader;
	private CacheSyncTask cacheTask;

	/**
	 * The track info dialog's contents are kept in fields rather than only in views, so
	 * onSaveInstanceState can store them, onCreate can restore them and onPrepareDialog can refill
	 * a recreated dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; non-null while a lookup is in flight. It is saved
	 * as a parcelable, and a restored non-null value makes onCreate reload the playlist with a
	 * maximum age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml: a live stream whose uri equals this value skips the stream lookup
	 * and goes straight to an empty info dialog.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Connection for AudioService: it stores the instance, refreshes the controls, merges
	 * playlists and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
			// Takes the service instance out of the binder; the null checks that follow still
			// guard every use of it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called first so the controls show whatever the service is already playing before the
			// playlist is merged.
			refreshPlayerUi();

            // A service already paused on this playlist restarts the blink after a rebind, so the
            // paused state stays visible.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// Three outcomes: a service with no or an empty playlist receives this one; a
				// service on the same playlist keeps its own instance, which the activity and
				// adapter adopt so the current index and state are shared; a service busy with a
				// different playlist is left untouched.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				// Auto-play is honoured here because this is the first point where both the
				// service and the playlist exist. An explicit track index wins over
				// autoPlayPending, and both are cleared so the request runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn after binding because getShuffleMode and getRepeatMode
			// can fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService: once bound it sets the working cache file and calls
	 * startLoadAndMerge with this activity's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoadAndMerge("Audio237012_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clearing pendingLoader on disconnect keeps no loader tied to the lost service
			// instance.
			pendingLoader = null;
		}
	};

	/**
	 * Routes control presses by view id. Play hands the activity's playlist to the service and
	 * starts it at the playlist's current index; pause and stop only send the matching action;
	 * prev and next go to the service only while it plays this playlist; the two indicators change
	 * modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index is sent so playback starts at the row the playlist cursor
				// points to, which prev and next can move before anything plays; with no playlist,
				// track 0 is sent.
				intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				startService(intent);

				final String event = getAnalyticsEventName();
				final String detailType = getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is not playing this playlist, only the local cursor moves and the
			// rows are redrawn, so the next Play press starts from the moved position.
			if (isPlayingThisPlaylist()) {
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
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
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
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes; setShuffleMode saves the choice and shows the
			// given message in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
				);
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
				);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
			// announces the new mode in a toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
					);
					break;
				default:;
			}
		}
	}

	/**
	 * Builds share text for an item: the title followed by whichever of album, artist and year are
	 * present, comma-separated in parentheses. For example, title "Intro" with only artist "Band"
	 * gives "Intro (Band)". Remote items get a space and their uri appended; an item without a
	 * title falls back to its uri. The result is always passed through the listening_to format,
	 * including when the description is empty.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				description = (item.isRemote()) ?
						((title.length() > 0) ? (title + " ") : title) + item.uri :
						title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Ends by setting the sound once WRITE_EXTERNAL_STORAGE is granted. Otherwise it asks for the
	 * permission, either after a rationale dialog or directly, using the type (1 to 3) as the
	 * request code. onRequestPermissionsResult then maps that code to the sound type and sets the
	 * sound, reading the track from pendingPermissionTrack.
	 */
	private void checkPermissionThenSet(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed, so it is still the stored type 1, 2 or 3 that
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio237012.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing drops the pending request so a later
								// permission result or settings return does not act on stale
								// values.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
			}
			// Nothing is set on this path; setting the sound waits for the permission callback.
			return;
		}

		// Request types 1-3 map to the ringtone, notification and alarm sound types
		switch (type) {
			case 1:
				setRingtoneOrSound(track, 1);
				break;
			case 2:
				setRingtoneOrSound(track, 2);
				break;
			case 3:
				setRingtoneOrSound(track, 4);
				break;
			default:;
		}

		// Reached only after the sound was set, so the pending request is finished.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The menu item id is the row position and the group id selects the action: 1, 2 and 3 set
	 * ringtone, notification or alarm sound, 4 shares, 6 shows track info, 11 downloads then
	 * plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
	 * and resets the cached size, and 19 deletes from the cache. Unknown groups and id -1 fall
	 * through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			boolean logEvent = false;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 2:
					// WRITE_SETTINGS is checked before storage. When it is missing,
					// requestWriteSettingsPermission opens the system screen, and onActivityResult
					// re-enters checkPermissionThenSet with the stored type and track once the
					// user returns.
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSet(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSet(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						// Share text comes from describeItem; an empty result falls back to the
						// station label, and failures only toast, so the chooser starts only when
						// an item was found.
						if (this.playlist != null) {
							AudioItem pi = this.playlist.getItem(id);
							if (pi != null) {
								String desc = describeItem(pi);
								if (desc.length() == 0) {
									desc = getString(R.string.listening_to,
											LabelFormatter.getLabel(this, stationId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(id);
					logEvent = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							trackInfoItem = item2;
							// Dialog 3 is the progress dialog; preparing it in onPrepareDialog
							// starts the lookup for trackInfoItem.
							showDialog(3);
						}
					}
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the selected row is the current track of
						// the playlist the service is playing; for any other row they do nothing.
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent control = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(control);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id));
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent control = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(control);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem cacheItem2 = playlist.getItem(id);
						if (cacheItem2 != null) {
							Intent control;
							// When the cache service is not bound yet, the action is sent as an
							// intent that starts it; once bound, the same work is a direct call.
							if (audioCacheService == null) {
								control = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								control.putExtra("com.BelvoBex.extra.FROM_URI", cacheItem2.uri);
								startService(control);
							} else {
								audioCacheService.deleteFromCache(cacheItem2.uri);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(id);
						// Only cacheable items that are not live streams can be downloaded.
						if (cacheItem != null &&
								cacheItem.isCacheable() &&
								!cacheItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent control = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								control.putExtra("com.BelvoBex.extra.FROM_URI", cacheItem.uri);
								control.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
								startService(control);
							} else {
								audioCacheService.download(cacheItem.uri);
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(id);
						if (cacheItem != null &&
								cacheItem.isCacheable() &&
								!cacheItem.type.isLiveStream()) {
							// Builds a PendingIntent that plays this track through AudioService,
							// carrying the track index, playlist id, manager prefix, optional
							// title and a nested PendingIntent that reloads the saved playlist
							// file, and hands it to the cache download as its auto-play action.
							// Fresh request codes from IdGenerator keep the two PendingIntents
							// from matching earlier ones, since with flags 0 the platform would
							// return an existing match and keep its old extras.
							final int AUTOPLAY_REQUEST_ID = IdGenerator.next();

							Playlist p = playlist;
							String title = cacheItem.title;
							Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
							if (p != null) {
								playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio237012_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
							}
							Intent loadIntent = Audio237012_PlaylistManager.createLoadIntent(this,
								"Audio237012_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent playPendingIntent =
									PendingIntent.getService(this, AUTOPLAY_REQUEST_ID, playIntent, 0);
							if (playPendingIntent != null) {
								if (audioCacheService == null) {
									Intent control = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									control.putExtra("com.BelvoBex.extra.FROM_URI", cacheItem.uri);
									control.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
									control.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(control);
								} else {
									audioCacheService.startDownload(cacheItem.uri, false, true, playPendingIntent);
								}
								logEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the choice does
					// nothing.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem cacheItem = playlist.getItem(id);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				// Rewinds to 0 when the row is the track now playing, and with a bound cache
				// service resets the stored item size to 0 whether or not it is playing. The rows
				// are redrawn only when one of those changes happened.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean reset = false;
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(id), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(id), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSet(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;

				default:
					// Handled groups return true even when their feature flag left them doing
					// nothing.
					return super.onContextItemSelected(item);
			}

			if (logEvent) {
				final String event = getAnalyticsEventName();
				final String detailType = getActivityTitleForAnalytics();
			}

			return true;
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * Moves the playlist cursor, then starts playback only when the adapter has an item at that
	 * position and the service is bound. The playlist is handed over first so the service plays
	 * this list rather than the one it held before.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
		AudioItem adapterItem =
				(adapter2 != null) ? (AudioItem)((PlaylistAdapter)adapter2).getItem(position) : null;
		if (adapterItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes refreshPlayerUi's changeText check true, so the new
			// now-playing text replaces the old title; setTrackTitle finds the view again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the play intent lets serviceConnection refresh the controls once it
				// connects; an already bound service is refreshed at once instead.
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so no track is played for them.
		if (position < 0) {
			return;
		}

        playTrack(position);

        final String event = getAnalyticsEventName();
		final String detailType = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group id and the row position as its item id, which is how
	 * onContextItemSelected recovers both. The ringtone entry is added only on devices with
	 * telephony, and the info entry only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem cacheItem = playlist.getItem(position);
			if (cacheItem != null) {
				menu.setHeaderTitle(cacheItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Keeps or removes the share item, and keeps the refresh item only when needRefreshAction is
	 * set, storing it so showRefreshAction and hideRefreshAction can expand or collapse it. An
	 * expansion requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
	 * playlist. The service list is shuffled only when it is not already in the same order as the
	 * local one, so a playlist instance shared by both is not shuffled twice. The mode is stored
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences sp = getPrefs();
		SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon with the secondary tint; SHUFFLE keeps the icon
	 * and switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = secondaryColor;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					imageButton.setColorFilter(
							secondaryColor,
							PorterDuff.Mode.SRC_IN
					);
					return;
			}
			imageButton.setColorFilter(
					color,
					PorterDuff.Mode.SRC_IN
			);
		}
	}

	/**
	 * The service gets the mode before the local playlist, and the choice is stored under
	 * REPEAT_MODE so getRepeatMode reads it back on the next start.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sp = getPrefs();
		SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary tint and
	 * OFF uses the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = secondaryColor;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					imageView.setColorFilter(
							secondaryColor,
							PorterDuff.Mode.SRC_IN
					);
					return;
			}

			imageView.setColorFilter(
					color,
					PorterDuff.Mode.SRC_IN
			);
		}
	}

	/**
	 * Refresh saves the list position and re-expands the playlist from resources. Share prefers
	 * the service's now-playing text, adding the uri for remote items. The shuffle entries leave
	 * handled false, so after applying the mode the call still returns the superclass result; the
	 * repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				handled = true;

				saveListState();
				expandPlaylist();

				final String event = getAnalyticsEventName();
				final String detailType = getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.share:
				handled = true;

				String text = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The service's placeholder text for no track is not shared; when the service
					// has no track, the local current item is described instead.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem ci = audioService.getCurrentItem();
					if (ci != null && ci.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += ci.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							LabelFormatter.getLabel(this, stationId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(
						Intent.EXTRA_TEXT,
						text
				);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				handled = true;

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			default:;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
	 * the flow continues into the storage check; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Has WRITE_SETTINGS permission been granted
				// for this application now?
				int type = pendingPermissionType;
				int track = pendingPermissionTrack;
				if (type != -1 && track != -1) {
					checkPermissionThenSet(type, track);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown: the title falls back to
	 * track_has_no_title, and each optional section (artist, album, year, stream data,
	 * description) shows its heading, divider and text when the value is non-empty and hides all
	 * three otherwise. Preparing dialog 3 starts the lookup that later opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				String title;
				TextView tv;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								// The scroll is posted so it runs after the new description has
								// been laid out; applying the saved offset before layout would not
								// scroll.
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem item = trackInfoItem;
			// With no item there is nothing to look up: the handler runs Audio237012$19 later and
			// no task starts.
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio237012$19(this));
				}
				return;
			}

			// Live streams use StreamInfoTask2 unless their uri matches lastBadHtml; assets use
			// AssetInfoTask on a file descriptor; other items use StreamInfoTask on the uri. The
			// running task is kept in trackInfoTask so cancelling the progress dialog or
			// destroying the activity can stop it.
			if (item.type.isLiveStream()) {
				boolean hasNew = hasNewHtml(item.uri);
				if (hasNew) {
					trackInfoItem = item;
					StreamInfoTask2.Listener tih = new Audio237012$16(this, item);
					StreamInfoTask2 task = new StreamInfoTask2(tih);
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				trackInfoItem = item;
				TrackInfoCallback sih = new Audio237012$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(sih);
					trackInfoTask = task;

					try {
						String filename = item.uri;
						// Assets live under the playlist's folder; for an item uri "a.mp3" with no
						// playlist, the opened asset is "Audio237012/playlist_38/a.mp3".
						String folder = playlist != null ? playlist.folder : "Audio237012/playlist_38";
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + item.uri;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						// A missing asset reports through the handler as well, so the result
						// reaches the UI thread the same way a finished task does.
						if (handler != null) {
							handler.post(new Audio237012$18(this, item));
						}
					}
				} else {
					StreamInfoTask task = new StreamInfoTask(sih);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	private boolean hasNewHtml(String infoUrl) {
		return (infoUrl != null) && !infoUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the in-flight state, then on the UI thread closes the progress dialog, fills the
	 * dialog fields and shows dialog 2. Non-empty stream info adds the song title after a blank
	 * line under the item title and lists status, listener counts and bitrate; artist, album and
	 * year are blanked so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item,
					   final TrackInfo2 info) {
		trackInfoItem = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);

					StringBuilder s;
					s = new StringBuilder();
					// Identity comparison: only the shared TrackInfo2.empty() instance counts as
					// no information.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + lineSep + lineSep + info.getSongTitle() :
								item.title;
						s.append((info.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)).append(lineSep);
						s.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)).append(lineSep);
						s.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners)).append(lineSep);
						s.append(getString(R.string.metadata_max_listeners,
								info.maxListeners)).append(lineSep);
						s.append(getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = s.toString();

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a TelephonyManager still counts as having telephony; only PHONE_TYPE_NONE
	 * counts as no telephony.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request first so it survives the trip to the system settings screen. On Yes, the
	 * screen opens with request code 50 and onActivityResult picks the request up again; No or
	 * cancel clears it.
	 */
	private void requestWriteSettingsPermission(final int type, final int id) {
		pendingPermissionType = type;
		pendingPermissionTrack = id;

		DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this application's own
						// entry.
						intent.setData(Uri.parse("package:com.BelvoBex"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onClickListener, onCancelListener);
	}

	// The same click listener serves both dialog buttons
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Listeners tell the two buttons apart by the which argument: BUTTON_POSITIVE proceeds and
		// any other value clears the pending request, while back or an outside tap goes to the
		// cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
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
	 * A color of -1 means no swatch color: primaryColor then takes the text color of the toolbar
	 * theme when one is set and is otherwise left unchanged. secondaryColor is derived from
	 * primaryColor through the toolbar theme's icon color, or equals it when there is no toolbar
	 * theme. The controls are then tinted.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor =
                    ThemeUtils.getIconColor(
                            ThemeUtils.getThemedContext(this, toolbarTheme),
                            primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * color -1 leaves the controls background alone; color2 is passed on to applyColors, where -1
	 * falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int color2) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(color2);
	}

	/**
	 * Checks in turn that storage is mounted, that a playlist and a valid item exist, that the
	 * item is not a live stream and, for a ringtone, that the device has telephony; each failure
	 * toasts and returns. The accepted item, its folder and the type (1, 2 or 4) go to
	 * SetRingtoneService.
	 */
	private void setRingtoneOrSound(final int position, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem pi = (playlist.isValidIndex(position)) ?
				this.playlist.getItem(position) :
				null;
		if (pi == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
        }

		if (pi.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isTelephonyAvailable() && (type == 1)) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", pi);
		intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Callers in this class pass only 1, 2 or 4; any other value throws.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(type));
		}
		return label;
	}

	/**
	 * Drops every broadcast unless the service is playing this playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = isPlayingThisPlaylist();
			if (!isCurrent) {
				return;
			}

			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String trackState = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for null or any
                // other string.
                AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(trackState);
				switch (state) {
					// Preparing shows the new title and resets the progress; Playing refreshes
					// everything; Stopped resets the progress and blanks the title unless it is
					// already no_track; Paused starts the blink. The rows are redrawn afterwards
					// in every case.
					case Preparing:
						if (Audio237012.this.audioService != null) {
							setTrackTitle(Audio237012.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) Audio237012.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION is applied directly as progress, so it shares units with
				// getDuration, which sets the seek bar maximum.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTime(text);
				}
			} else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, a real title gives
				// way to an empty one when something other than no_track is on screen, which
				// matches the blanking done for Stopped.
				String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if ((Audio237012.this.audioService != null) &&
							(Audio237012.this.audioService.getState() ==
									AudioService.PlaybackState.Stopped)) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Handles the playlist manager's answers: LOADED and EXPANDED adopt the manager's playlist,
	 * keeping the current modes, and pass it to the service; NOT_LOADED starts an expansion; ERROR
	 * with ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The modes are read before the playlist is replaced, because getShuffleMode and
				// getRepeatMode can fall back to the old playlist's values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Evaluated before this.playlist changes, so it compares against the old list; a
				// service with no playlist also counts.
				boolean isAlreadyPlaying =
						(Audio237012.this.audioService != null) &&
								((Audio237012.this.audioService.getPlaylist() == null) ||
								Audio237012.this.audioService.getPlaylist().isSameAs(
                                        Audio237012.this.playlist));

				// The manager publishes its result through this static slot, which savePlaylist
				// and expandPlaylist also write.
				Playlist loadedPlaylist = Audio237012_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio237012.this.playlist = loadedPlaylist;
					Audio237012.this.playlist.repeatMode = repeatMode;
					Audio237012.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio237012.this.playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED branch saves and refreshes the player UI; the EXPANDED
					// branch relies on the manager's own save after expanding.
					savePlaylist();

					if (isAlreadyPlaying) {
						Audio237012.this.audioService.setPlaylist(Audio237012.this.playlist);
						Audio237012.this.audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if ((Audio237012.this.audioService != null) &&
							isPlayingThisPlaylist() &&
							(Audio237012.this.audioService.getState() ==
									AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				boolean isAlreadyPlaying =
						(Audio237012.this.audioService != null) &&
								((Audio237012.this.audioService.getPlaylist() == null) ||
								(Audio237012.this.audioService.getPlaylist().isSameAs(
										Audio237012.this.playlist)));

				Playlist loadedPlaylist = Audio237012_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio237012.this.playlist = loadedPlaylist;
					Audio237012.this.playlist.repeatMode = repeatMode;
					Audio237012.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio237012.this.playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isAlreadyPlaying) {
						Audio237012.this.audioService.setPlaylist(Audio237012.this.playlist);
						Audio237012.this.audioService.startIndex = 0;
					}
				}

				// The refresh progress ends even when the expanded playlist could not be read.
				hideRefreshAction();
			} else if ("com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.BelvoBex.Audio237012.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(errorMessage);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:;
					}
				}
			}
		}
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

	// Hands a freshly loaded playlist to the service while keeping its current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service's live playlist differs from the activity's but is the same playlist as
		// the loaded one, the service's current track is located in the loaded list: the live
		// index is kept if it is valid and holds the same item, otherwise the item is searched for
		// by value and then by uri. For example, live index 3 whose item now sits at 5 in the
		// loaded list gives 5. A live playlist that is a different playlist returns without
		// handing anything over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist livePlaylist = audioService.getPlaylist();
			if (livePlaylist != null) {
				Playlist.checkConsistency();
				if (!livePlaylist.equals(playlist)) {
					if (!livePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int position = livePlaylist.getCurrentIndex();
					if (position == -1 || !loadedPlaylist.isValidIndex(position) ||
							!AudioItem.areSame(loadedPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = loadedPlaylist.indexOf(audioItem);
							if (position == -1) {
								position = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(position)) {
						loadedPlaylist.setCurrentIndex(position);
					}
				}
				// The service's playback state is copied so the loaded list reports what is
				// actually playing.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Requires a bound cache service and a non-empty name, and then checks that the file exists at
	 * the path the service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each tick toggles the current-time view; the flag flips only while the view exists, so a
	 * missing view leaves it unchanged.
	 */
	private BlinkTimer blinker =
			new BlinkTimer(new Runnable() {
				public final void run() {
					if (Audio237012.this.currentTimeView != null) {
						Audio237012.this.currentTimeView.setVisibility(
								Audio237012.this.titleBlinkOn ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
						Audio237012.this.titleBlinkOn =
								!Audio237012.this.titleBlinkOn;
					}
				}
			});

	/**
	 * Updates the seek bar and time once a second and re-posts itself only while the service is
	 * playing, so pausing or stopping ends the loop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
				return;
			}
		}
	};

	/**
	 * Stops the blink and forces the time visible, so a blink stopped mid-cycle never leaves it
	 * hidden.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only when the caller says playback is starting and the service is
	 * playing this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean isStarting) {
		boolean isPlaying = isStarting && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Finds the seek bar again because onStop clears it. When the service is missing or plays
	 * another playlist, the controls reset to an idle state showing no_track. Otherwise it enables
	 * seeking, uses the duration as the maximum, updates title and times, and starts the
	 * once-a-second loop while playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		boolean isLive = isPlayingThisPlaylist();
		if (audioService == null || !isLive) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		boolean hasTrackInfo = audioService.hasTrack();
		if (hasTrackInfo) {
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no title view is cached, no status is stored or the
			// status is no_track, so an error message or stream title already shown survives a
			// refresh.
			boolean changeText = (titleView == null) || (statusText == null) ||
					statusText.equals(getString(R.string.no_track));
			if (changeText) {
				String text = audioService.getNowPlayingText();
				setTrackTitle(text);
			}

			int currentTime = audioService.getPosition();

			String s;
			if (currentTime != -1) {
				seekBar.setProgress(currentTime);
				s = TimeFormatter.format(currentTime);
			} else {
				seekBar.setProgress(0);
				s = "0:00";
			}
			setCurrentTime(s);

			currentTime = audioService.getDuration();
			// A duration of -1 shows "0:00".
			s = (currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00";
			setTotalTime(s);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					// User drags always move the time label, but only seek when the service is
					// playing this playlist.
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the pending lookup item, the track info fields, refresh and expansion flags and the
	 * title. The dialog scroll position is read only while the info dialog is showing, and
	 * "LastBad7Html" is the same key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		AudioItem wi = trackInfoItem;
		if (wi != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", wi);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Only expandable playlists are reloaded here: a manager status of EXPANDED starts a new
	 * expansion, and SAVED loads the file with a maximum age of 86400000 ms, which is 24 × 60 × 60
	 * × 1000, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus playlistStatus = Audio237012_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Collapses the refresh action and clears any expansion that was waiting for the menu item.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady and applied by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Binds AudioService once per start, guarded by bindRequested, binds the cache service and
	 * registers the three receivers on the local broadcast manager created in onCreate. Each
	 * receiver field is nulled in onStop, which makes it register again on the next start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheServiceConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			String actions[] = {"com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.BelvoBex.broadcast.POSITION_CHANGED",
					"com.BelvoBex.broadcast.TRACK_CHANGED",
					"com.BelvoBex.broadcast.ERROR"};

			// The filter's constructor action plus the array entries cover every action the
			// matching receiver compares against.
			IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			for (String action: actions) {
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			String actions[] = {"com.BelvoBex.SetRingtoneService.ERROR"};

			IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			for (String action: actions) {
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			String actions[] = {"com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.BelvoBex.Audio237012.PlaylistManager.broadcast.ERROR"};

			IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			for (String action: actions) {
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services and unregisters the receivers. The cached views are
	 * dropped so the next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio237012_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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

		titleView = null;
		seekBar = null;

		hideRefreshAction();
		stopTitleBlink();
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
	 * service saves this instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio237012.PlaylistManager.action.SAVE", null, this,
				Audio237012_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237012_playlist.json");
		Audio237012_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Publishes an empty expander-built playlist carrying the folder, modes and owner class, then
	 * has the manager fill it from the four resource arrays and save it after expanding. Results
	 * come back through PlaylistManagerReceiver, and the refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio237012.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio237012_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio237012/playlist_38";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio237012_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237012_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237012_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio237012_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237012_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237012_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The age limit travels with the request; a PLAYLIST_NOT_LOADED answer makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.BelvoBex.Audio237012.PlaylistManager.action.LOAD", null, this,
				Audio237012_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237012_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Wires the controls and list, restores the saved dialog and flag state, and then picks a
	 * playlist source. If the manager is idle, an expandable playlist is loaded from file and any
	 * other playlist is built directly from resources. If the manager is busy, the flags are
	 * recomputed only on a fresh start and the refresh progress shows while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent = getIntent();
		if (intent != null) {
			// Only the track index is kept; auto-play waits until the service connects or the
			// adapter is refreshed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		boolean restoreState = (savedInstanceState != null);

		setToolbarTitle(R.string.Audio237012_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean showActions = false;
		if (restoreState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			AudioItem wi = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoItem = wi;
			showActions = (wi != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title appears before the service connects; refreshPlayerUi may
				// replace it later.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		if (!Audio237012_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio237012_track_types,
							R.array.Audio237012_track_files);
			if (playlistExpandable) {
				boolean reload = showingTrackInfo || showActions;
				needRefreshAction = true;
				// A maximum age of 0 is passed when a track info dialog or lookup is being
				// restored, and one day otherwise.
				loadPlaylist(reload ?
                        0 :
                        86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio237012/playlist_38";
				Playlist.PlaylistExpander resources = builder.fromResources(this,
						R.array.Audio237012_track_files,
						R.array.Audio237012_track_titles,
						R.array.Audio237012_track_descriptions,
						R.array.Audio237012_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshAdapter();
			}
		} else {
			if (!restoreState) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio237012_track_types,
								R.array.Audio237012_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio237012_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Creates the adapter the first time and otherwise points it at the new playlist, restores the
	 * scroll position and then runs any pending auto-play. Auto-play only starts when the service
	 * is stopped, or paused on a different playlist; for example, a service paused on this same
	 * playlist is not restarted, but the request is still cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
                            R.layout.audio_list_row_audio237012);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped ||
						(audioService.isPaused() &&
								!isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped ||
						(audioService.isPaused() &&
								!isSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Dialog 2 shows track info, and OK or cancel clears showingTrackInfo so it is not restored.
	 * Dialog 3 is the indeterminate lookup progress, and cancelling it stops the running task and
	 * forgets the item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case 2: {
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the item and service references before the superclass
	 * tears down.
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
	 * Checks the submenu entries that match the current modes each time the menu is shown; an
	 * unmatched repeat mode leaves the off entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sm = menu.findItem(R.id.shuffle_mode);
		if (sm != null) {
			SubMenu submenu = sm.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;

				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem rm = menu.findItem(R.id.repeat_mode);
		if (rm != null) {
			SubMenu submenu = rm.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from checkPermissionThenSet and map to sound types 1, 2 and 4. The
	 * pending request is cleared whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * A stored preference always wins: readSavedShuffleMode returns SEQUENTIAL when the key is
	 * missing, so the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			mode = (playlist != null) ?
					playlist.shuffleMode :
					((audioService != null) ?
							audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: stored value first, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			mode = (playlist != null) ?
					playlist.repeatMode :
					((audioService != null) ?
                            audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	/**
	 * The named file is shared by every caller using this name, unlike getPreferences in
	 * restoreListIndex and saveListState, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		String playlistMode = Playlist.ShuffleMode.SEQUENTIAL.name();

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			playlistMode = sp.getString("PLAYLIST_MODE", playlistMode);
		} else {
			return null;
		}

		// valueOf throws if the stored string is not a ShuffleMode name.
		return Playlist.ShuffleMode.valueOf(playlistMode);
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		String playlistMode = Playlist.RepeatMode.OFF.name();

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			playlistMode = sp.getString("REPEAT_MODE", playlistMode);
		} else {
			return null;
		}

		return Playlist.RepeatMode.valueOf(playlistMode);
	}

	/**
	 * Saves the scroll position on every pause so restoreListIndex can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Scrolls to the stored first visible row, or row 0 when nothing was stored.
	 */
	private void restoreListIndex() {
		SharedPreferences sp = null;
		if ((sp = getPreferences(MODE_PRIVATE)) != null) {
			int currentView = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentView);
			}
		}
	}

	/**
	 * Stores the first completely visible row (-1, when no row is fully visible, becomes 0)
	 * together with the playlist's playback state and current track.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences sp = null;
			if ((sp = getPreferences(MODE_PRIVATE)) != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * The view is looked up lazily and cached.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated before the view lookup, so it tracks the intended title even when the
	 * view is missing.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	// Reconciles each playlist item's cache entry with the stored files and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); doInBackground reads the activity's fields without
		 * checking it.
		 */
		Audio237012 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Does nothing without both a playlist and a bound cache service.
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageReady = CachePrefs.isCacheEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item is used only when it is playing this playlist;
					// otherwise items are compared with AudioItem.empty().
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached entry whose file is gone, or whose caching is disabled,
								// loses its flag; a DOWNLOADED entry without the flag gains it
								// when the file exists and is otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when auto-download is allowed;
								// entries marked PLAYING or STREAMING that are not the service's
								// current item are marked STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; in any other state it is skipped.
							if (isCurrent && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the flag-versus-file reconciliation runs, and
					// entries that already agree are skipped, so they leave changed false.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when an entry changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
