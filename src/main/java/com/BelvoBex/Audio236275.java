/*
 * Shows a playlist of audio tracks in a RecyclerView above a set of player controls. It drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers in that order. The playlist is
 * loaded or expanded by starting Audio236275_PlaylistManager, which answers with broadcasts that
 * swap in the new playlist, carry over shuffle and repeat mode, and pass it to the service.
 * Setting a track as a tone goes through write-settings and storage permission steps, keeping the
 * request in pendingType and pendingIndex until the result returns.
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
 * An activity that plays the tracks of a playlist.
 */
public class Audio236275 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Receivers are created and registered in onStart only while these fields are null, and onStop
	 * unregisters them and sets them back to null, so a non-null field means the receiver is
	 * currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and restored in
	 * onCreate, and other methods compare it with R.string.no_track to decide whether the title
	 * may be overwritten or cleared.
	 */
	private String statusText;

	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Background color taken from the toolbar swatch and applied to the music controls layout; it
	 * is only set when the swatch gives a value other than -1.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop, because its onPostExecute touches the list adapter.
	 */
	private CacheSyncTask cacheSyncTask;

	/** View shown in the track info dialog. */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is read in
	 * onSaveInstanceState only while the dialog is showing, restored in onCreate, applied in
	 * onPrepareDialog and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold what the track info dialog displays. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and they survive recreation through the saved
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for the progress dialog. It is parceled into the saved
	 * state while set, so a recreated activity knows a fetch was running, and it is cleared once
	 * the info is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;

	// AsyncTask-related
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI in isNewBadHtml; when they are equal the stream info task
	 * is skipped and an empty info is shown instead. Being volatile, a write from another thread
	 * is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager rather than built
	 * directly; onRestart and onStop only reload or save the playlist when it is set.
	 */
	private boolean playlistExpandable;
	/** True if the first track should start playing once the playlist and the service are ready. */
	private boolean autoPlayFirst;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null before the options menu exists or when the refresh action was
	 * removed from it.
	 */
	private MenuItem refreshItem;

	/**
	 * Records that the refresh indicator was requested before refreshItem existed, so
	 * onCreateOptionsMenu can show it once the menu is built; saved and restored with the instance
	 * state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; both dialog buttons and cancel
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance in
	 * onServiceConnected, so the UI and the service then share one current index.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoLoader;

	/**
	 * These views are looked up lazily by the setters below; onStop clears seekBar and
	 * trackTitleView, so they are found again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to LabelFormatter to build the fallback share text when a track gives no text of its
	 * own.
	 */
	int defaultLabelRes = -1;

	// If the user chooses a tone while a permission is missing, start the
	// permission request process, and use the following to store the context
	// info we will need to actually do the tone update when the permission
	// is received.
	private int pendingType = -1;
	/**
	 * Together with pendingType this is -1 whenever no tone request is waiting; every path that
	 * finishes or abandons a request resets both.
	 */
	private int pendingIndex = -1;

	/** Player type read from the podcast preferences. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Current toast, reused to avoid a backlog of toast messages. */
	private Toast toast = null;
	/** Color used for the playback controls and time texts. */
	private int activeColor = 0xdfffffff;
	/** Color used for the shuffle and repeat indicators when they are off. */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Assigned when the playback service connects and cleared only in onDestroy, so most methods
	 * check it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart does not bind a second time while the first
	 * bind is still pending; onStop resets it.
	 */
	private boolean bindingRequested = false;

	private AudioCacheService audioCacheService;
	/**
	 * Tracks whether the cache connection is live; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	// Which tone and share actions are offered
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate which context menu entries are added and which selected actions run.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
	 * toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * Phase of the blink cycle for the current time text; each blink tick flips it.
	 */
	private boolean blinkVisible = false;

	/** Handler used to post dialog updates to the UI thread. */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	/** Index of the track that should start playing as soon as the service is bound. */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the controls and reconciles the UI
	 * playlist with the one the service already holds, then starts any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference can come back empty, so every step below checks audioService
			// for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				// A paused session of this playlist blinks the current time, just as the Paused
				// broadcast does.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes the UI playlist as is, with auto-play off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Playlist in service is null or empty, set from UI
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

				// An explicit track from the launching intent wins over the first track; both
				// flags are cleared so the auto-play runs once only.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are redrawn now because the effective modes can fall back to the
			// service's values.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		// Only the bound flag is cleared here; audioService keeps its last value until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it points the service at "audio_cache.dat" and
	 * then starts loading and merging this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.startLoadAndMerge("Audio236275_cache.dat");
		}

		// Losing the cache service also drops trackInfoLoader.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/** Blinks the current time while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick swaps the current time between visible and invisible. blinkTimer.start is
		// called for paused playback, and stopBlinking stops it and leaves the text visible.
		@Override
		public void run() {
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
	 * Polls the service position and updates the seek bar and time text. It posts itself again one
	 * second later only while the service is playing, so the polling ends on its own after pause
	 * or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and the time text then reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Schedule the progress runnable to run in 1000 milliseconds
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Returns "audio_event"; the literal is lower-cased before the suffix is added.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236275_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent reachable through "material" can be opened
		// from here.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps the RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
	 * (4) to display labels; setAsTone passes those constants here. Any other value throws
	 * IllegalArgumentException, so the context menu group codes (where 3 means alarm) must not be
	 * passed in directly.
	 */
	private String getToneLabel(int type) {
		int typeLabel;
		switch (type) {
			case 1:
				typeLabel = R.string.ringtone;
				break;
			case 2:
				typeLabel = R.string.notification_sound;
				break;
			case 4:
				typeLabel = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeLabel);
	}

	/**
	 * Receiver class that handles intents broadcast by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist
		 * while keeping the current shuffle and repeat modes, NOT_LOADED starts an expansion
		 * instead, and an ERROR with status ERROR_EXPANDING hides the refresh indicator.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if the service plays
				// this playlist or none at all.
				boolean restorePlaylistState = true;
				// Example: with the service bound and holding no playlist the flag stays true;
				// with the service unbound, or holding a playlist that is not the same as ours, it
				// becomes false and the service is left alone.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					restorePlaylistState = false;
				}

				// Save the old repeat and shuffle mode, which we will need later
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// Load the playlist from the manager
				Playlist loadedPlaylist = Audio236275_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the current playlist and UI untouched.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Restore previous state into the new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the new playlist to the service while keeping the service's current
					// track index, if the service plays an equivalent playlist.
					restoreServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					// Writes the loaded playlist back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();

					// restorePlaylistState can only be true when audioService was non-null above,
					// so no extra check is made here.
					if (restorePlaylistState) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A paused session of this playlist resumes the blinking time after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was available, so the tracks are expanded from the resources
				// instead.
				expandPlaylist();
			} else if ("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service only if the service plays
				// this playlist or none at all.
				boolean restorePlaylistState = true;
				// Same handling as PLAYLIST_LOADED, except the playlist is not saved again here
				// and the playback controls are not refreshed.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					restorePlaylistState = false;
				}

				// Save the old repeat and shuffle mode, which we will need later
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// Load the playlist from the manager
				Playlist loadedPlaylist = Audio236275_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Restore previous state into the new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restoreServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (restorePlaylistState) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh indicator is hidden even when the manager returned no playlist.
				hideRefreshIndicator();
			} else if ("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.BelvoBex.Audio236275.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with Enum.valueOf, which throws
				// IllegalArgumentException for a name that is not a PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Receiver class that handles intents broadcast after a tone was set.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both tone results are accepted and ignored; no UI changes when a tone is set or fails.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Receiver class for intents broadcast by the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * The handler is empty, so any broadcast it gets has no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver class that handles intents broadcast by the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from the playback service's broadcasts: state changes, position,
		 * now-playing text and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service plays another playlist, so this screen only
			// mirrors its own tracks.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException if the state extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already shows the "no track"
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
				}
				// Rows are redrawn so the list reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing, so the time then reads as the
					// start of the track.
					int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the "no track" string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Keep the title cleared while playback is stopped.
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							// While stopped, new text is replaced by an empty title unless the
							// title currently reads "no track".
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String messageString = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				// An error without a message leaves the title unchanged.
				if (messageString != null) {
					setTrackTitle(messageString);
				}
			}
		}
	}

	/** Gives the service the new playlist, keeping the index of the track the service plays. */
	private void restoreServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the track the service is on. If the
		// service's playlist is not equal to the field playlist and not the same as newPlaylist,
		// the method returns without touching the service. Otherwise the current index is kept if
		// the item there is unchanged, else found by item and then by URI. Example: the service
		// plays "b.mp3" at index 3 and the reloaded list moved it to index 5; index 3 no longer
		// matches, indexOf returns 5, and setCurrentIndex(5) keeps playback on that track.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.checkConsistency() is called before the playlists are compared.
				Playlist.checkConsistency();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Check if the track is still at the same index
					int selectedTrack = servicePlaylist.getCurrentIndex();
					if (selectedTrack == -1
							|| !newPlaylist.isValidIndex(selectedTrack) || !AudioItem.areSame(newPlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
						// Search the new playlist for the track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedTrack = newPlaylist.indexOf(currentItem);
							// An item not found by identity is searched again by URI, so a rebuilt
							// item with the same address still matches.
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedTrack = -1;
						}
					}
					// A track that cannot be found leaves the new playlist's index as loaded.
					if (newPlaylist.isValidIndex(selectedTrack)) {
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}
				// The new playlist takes the service's playback state so the list shows whether
				// its track is playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void expandPlaylist() {
		// Builds a placeholder playlist, makes it the manager's current playlist, then starts the
		// manager's EXPAND action with the resource array ids and file name. The result arrives as
		// a PLAYLIST_EXPANDED or ERROR broadcast, which hides the refresh indicator shown at the
		// end.
		Intent intent = new Intent("com.BelvoBex.Audio236275.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio236275_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio236275/playlist_35";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager's current playlist is set before the service is started.
		Audio236275_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236275_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236275_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236275_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236275_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236275_playlist.json");
		// Asks the manager to save the expanded playlist to the JSON file named above.
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIndicator();
	}

	private void refreshList() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then restores
		// the saved scroll position. A pending auto-play starts only when the service is stopped,
		// or paused on another playlist, so a session of this playlist is not interrupted.
		// Example: autoPlayTrack is 2 and the service is paused on this playlist; nothing is
		// played, but the flag is still cleared.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236275);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Start a pending auto-play once the playlist and the service are available.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is consumed whether or not it played, so it cannot fire again on a
				// later refresh.
				autoPlayTrack = -1;

				// When auto-playing a track, there is never a need to auto-play the first track.
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		// Tones can only be set while external storage reports MEDIA_MOUNTED.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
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
				if (isPlayingThisPlaylist()) {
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
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					default:
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service is not bound or no playlist exists; otherwise decided by
		// isSameAs against the service's playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Set up the UI and start loading the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores track info and menu state from the bundle, reads
		// an auto-play request from the intent, and then loads, expands or builds the playlist
		// depending on whether the manager is already loading.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio236275_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// With an inflated id of -1 the inflated layout keeps its own root id.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			// If no view comes back, the stub is hidden so no empty space is left.
			if (inflatedView == null) {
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

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track info fetch was running at save time, which later forces a fresh
		// playlist load.
		boolean savedSearchResults = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				savedSearchResults = true;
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
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index to start playing once both the playlist and the service are ready, or
			// -1 when the intent does not ask for one.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (!Audio236275_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio236275_track_types, R.array.Audio236275_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to one day old, unless state is being restored.
				long maxAgeMillis;
				// Example: a fresh start accepts a saved playlist up to 86400000 ms (24 hours)
				// old, while restoring the info dialog or a running fetch passes 0 instead.
				if (!showingTrackInfo && !savedSearchResults) {
					maxAgeMillis = 86400000L;
				} else {
					maxAgeMillis = 0L;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A playlist that needs no expansion is built directly from the resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio236275/playlist_35";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio236275_track_files,
						R.array.Audio236275_track_titles, R.array.Audio236275_track_descriptions,
						R.array.Audio236275_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getEffectiveShuffleMode();
				trackExpander.repeatMode = getEffectiveRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// The manager is already loading, so only the flags are computed; after recreation
			// they already came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio236275_track_types,
						R.array.Audio236275_track_files);
			}
			// An expansion in progress keeps the refresh indicator visible across recreation.
			if (Audio236275_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Change app volume to media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color until the real swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int ignoredBgColor, int textColor) {
		if (ignoredBgColor != -1) {
			toolbarColor = ignoredBgColor;
			LinearLayout musicPlayerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicPlayerLayout != null) {
				musicPlayerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor) {
		// Uses the given text color, or the toolbar theme's text color when it is -1.
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			activeColor = textColor;
		}
		// The inactive color defaults to the active one and is only changed when a toolbar theme
		// exists.
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView buttonView;
		buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void setToneWithPermission(int type, int trackIndex) {
		// Stores the request first, so either permission callback can finish it later. Types 1, 2
		// and 3 are the context menu groups for ringtone, notification and alarm, and the type is
		// also used as the permission request code.
		pendingType = type;
		pendingIndex = trackIndex;

		// Storage permission is needed before the tone can be set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a yes/no dialog explains it; yes
			// requests the permission and no or cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first, then request the permission.
				DialogInterface.OnClickListener buttonListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio236275.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// User cancelled the dialog
										pendingType = -1;
										pendingIndex = -1;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingIndex = -1;
							}
						};

				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				// The result will be handled in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
			// Without the permission nothing is set here; the tone is set in
			// onRequestPermissionsResult if the user grants it.
			return;
		}

		// Permission was previously granted, set the tone now
		switch (type) {
			case 1:
				setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			// Group 3 maps to TYPE_ALARM.
			case 3:
				setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
		}

		// Clear the pending request to reflect that it was handled
		pendingType = -1;
		pendingIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, buttonListener).setNegativeButton(android.R.string.no, buttonListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsThenTone(int type, int index) {
		// Stores the request and asks the user to open the system write-settings screen for this
		// package; yes launches it with request code 50, and no or cancel clears the pending
		// request.
		pendingType = type;
		pendingIndex = index;

		// Ask the user to grant the write settings permission in the system settings;
		// the tone is set in onActivityResult() once it is granted.
		DialogInterface.OnClickListener buttonListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.BelvoBex"));
								// Request code 50 is what onActivityResult checks for.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User cancelled the dialog
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setToneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the tone type stored by setToneWithPermission. An empty result array
		// means the request was cancelled, and the pending request is cleared for every code,
		// including ones passed to super.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clear the pending request to reflect that it was handled
		pendingType = -1;
		pendingIndex = -1;
	}

	private void setAsTone(int index, int type) {
		// Checks, in order: external storage mounted, a playlist present, a valid index, not a
		// live stream, and a phone present when the type is a ringtone. Example: on a device with
		// PHONE_TYPE_NONE a ringtone is refused with a toast, but a notification sound is still
		// sent to SetRingtoneService. Each failure shows its own toast.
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
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneLabel(type)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context menu items carry the track index as their item id and the action as their group
		// id, matching what onCreateItemContextMenu adds. An id of -1 and unknown groups go to
		// super.
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Tones need write-settings access first; without it the user is sent to
						// the settings screen and the tone is set when they return.
						if (canWriteSettings()) {
							setToneWithPermission(1, index);
						} else {
							requestWriteSettingsThenTone(1, index);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setToneWithPermission(2, index);
						} else {
							requestWriteSettingsThenTone(2, index);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setToneWithPermission(3, index);
						} else {
							requestWriteSettingsThenTone(3, index);
						}
					}
					break;
				case 4: // share
					// Shares a text line built from the chosen track's fields, falling back to the
					// default label.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String stateText = buildNowPlayingText(item);
								if (stateText.length() == 0) {
									stateText = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, stateText);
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
				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// fetch for that item.
				case 6: // track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				// For a remote, non-live track, builds a PLAY intent for AudioService with the
				// index, playlist id, manager prefix and title, plus a nested pending intent that
				// reloads the saved playlist. The play intent is wrapped in a PendingIntent and
				// passed with the download, through the bound cache service or a DOWNLOAD start
				// intent.
				case 11: // download, then play
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// Each pending intent gets a fresh request code from IdGenerator, so
							// it is not merged with an earlier one built from an equal intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;

							Intent intent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
							intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio236275_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.BelvoBex.extra.TITLE", title);
							}

							Intent playlistLoadIntent = Audio236275_PlaylistManager.loadIntent(this, "Audio236275_playlist.json");
							intent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							// PendingIntent.getService can return null, in which case nothing is
							// downloaded and a toast reports the failure.
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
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
				case 12: // download
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// Without a bound cache service the download is requested through a
							// start intent instead.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.download(item.uri);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15: // play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop only act when the chosen row is the current track of the
					// playlist the service plays.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18: // back to the start
					// For the current track of the playing playlist this seeks to 0 and resets the
					// cached item size; for any other track it only resets the size, and only with
					// the cache service bound. Rows are redrawn only if something changed.
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(index), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(index), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete the downloaded file
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Deletion goes through the bound cache service or, without it, a
							// DELETE start intent.
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteFromCache(item.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every known group reports the item as handled, even when its action flag blocks the
			// work.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Adds entries only for a valid index. Group ids are the action codes
		// onContextItemSelected switches on, and the item id is the track index; the ringtone
		// entry also needs a phone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Only add the ringtone option if the device has a phone.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager is treated as having a phone, so only PHONE_TYPE_NONE rules
		// the ringtone out.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before API 23 write access to system settings needs no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while the info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 is the track info dialog, whose view is kept in trackInfoView for
		// onPrepareDialog. Dialog 3 is the indeterminate progress dialog shown while info loads;
		// cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds
		// it again.
		switch (dialogId) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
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
			case 3:
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Nothing is cancelled or removed when no task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept only when needRefreshAction is set, and a refresh requested
		// before the menu existed is shown now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// This repeats the check above; the icon is the only extra step.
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
			if (progressWhenReady) {
				showRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflated menu to the base class's own overload, passing false as its last
		// argument.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service and item references as the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.share:
				String shareText = "";
				// Example: the service plays "Song" from a remote address, so the share text is
				// the listening_to string for "Song", a space, and the URI. Without a track in the
				// service, the UI playlist's current item is described instead.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// An empty result falls back to the default label.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			case R.id.refresh:
				// Remember the list position, then expand the playlist again.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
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
			default:
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Called when the activity is paused.
	 */
	@Override
	public void onPause() {
		// The list position is stored on every pause, so restoreListPosition finds it after any
		// reload.
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	/**
	 * Fills the track info dialog, or starts loading the track info.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields, and each optional section (heading, line
		// and text) is hidden when its value is null or empty. Dialog 3 starts the fetch for
		// pendingTrackItem and stores the task in trackInfoTask for cancellation.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						// A missing title shows a placeholder instead of an empty line.
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the description's new layout,
							// otherwise the offset would be applied to the old height.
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
					}
				}
				break;
			case 3: {
				// Live streams query stream info unless the URI equals lastBadHtml, in which case
				// empty info is shown straight away. Asset tracks are read through an asset file
				// descriptor, and other tracks through a stream info task.
				final AudioItem requestedItem = pendingTrackItem;
				if (requestedItem != null) {
					if (requestedItem.type.isLiveStream()) {
						if (isNewBadHtml(requestedItem.uri)) {
							pendingTrackItem = requestedItem;
							StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new Audio236275$16(this, requestedItem));
							trackInfoTask = streamInfoTask2;
							streamInfoTask2.execute(new String[] { requestedItem.uri });
						} else {
							showTrackInfo(requestedItem, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = requestedItem;
						TrackInfoCallback listener = new Audio236275$17(this, requestedItem);

						if (requestedItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String trackUri = requestedItem.uri;
								// Example: folder "Audio236275/playlist_35" and URI "song.mp3"
								// give the asset path "Audio236275/playlist_35/song.mp3"; an empty
								// or null folder uses the URI alone.
								String folder = playlist != null ? playlist.folder : "Audio236275/playlist_35";
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(requestedItem, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { requestedItem.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Audio236275$19(this));
				}
				break;
			}
			default:
		}
	}

	private boolean isNewBadHtml(String uri) {
		// Returns false for a null URI and for the URI stored in lastBadHtml, and true otherwise;
		// it never changes lastBadHtml.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the effective modes each time
		// the menu is shown; an unexpected repeat mode checks "off".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleSubMenuItem = shuffleMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int checkedId;
				switch (getEffectiveRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						checkedId = R.id.repeat_mode_off;
				}
				MenuItem repeatSubMenuItem = repeatMenu.findItem(checkedId);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists refresh on restart: an EXPANDED status expands again, a SAVED
		// one reloads a file up to one day old, and any other status changes nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio236275_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is at most one day old.
				startPlaylistLoad(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		// Writes the same keys onCreate reads, including the misspelled "LastBad7Html", so the two
		// must change together.
		super.onSaveInstanceState(saveState);

		if (pendingTrackItem != null) {
			saveState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);

		saveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the current status so it can be shown again after a restart.
		saveState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Reads the player type, binds both services, registers the receivers that are not
		// registered yet, and refreshes the controls. Before the playback service connects, the
		// refresh shows the "no track" state.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service that will play the audio.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!cacheBound) {
			this.bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Set up the filter that indicates valid actions
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
			// Local broadcasts are matched against this filter, so the category is part of it.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the broadcast receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Set up the filter that indicates valid actions
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the broadcast receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set up the filter that indicates valid actions
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.BelvoBex.Audio236275.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the broadcast receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs even before the bind completes; onServiceConnected refreshes again once the service
		// is there.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Saves the playlist, cancels the cache sync, unbinds both services, unregisters the
		// receivers, drops cached views, hides the refresh indicator and stops blinking.
		// audioService itself is kept until onDestroy.
		super.onStop();

		// Saving is skipped while the manager is already saving.
		if (playlistExpandable && !Audio236275_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancel any pending sync task because the adapter will soon be invalid.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			this.unbindService(playbackConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshIndicator();
		this.stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call, so this also restores it after onStop cleared
		// it. When the service does not play this playlist the controls reset to the "no track"
		// state. Otherwise the seek range, position, total time and title come from the service,
		// polling starts while playing, and a new seek listener replaces any earlier one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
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

			// The title is replaced only when none is shown yet or it reads "no track", so a
			// cleared title after a stop is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			// A duration of -1 shows 0:00.
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying()) {
				// Schedule the progress runnable to run in 1000 milliseconds
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this playlist; any other case shows play.
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		// Makes the UI playlist the manager's current playlist and starts the manager's SAVE
		// action to write it to the JSON file.
		Intent intent = new Intent("com.BelvoBex.Audio236275.PlaylistManager.action.SAVE", null, this,
				Audio236275_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236275_playlist.json");

		Audio236275_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named preferences file, which is separate from the
		// activity's own preferences used for the list position.
		return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
		// constant makes valueOf throw. It returns null only if no preferences object is returned.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Applies the mode to the UI playlist and to the service's playlist, shuffling each when
		// switching to SHUFFLE. The service playlist is not reshuffled if hasSameOrder reports it
		// already matches the UI one. The mode is then persisted synchronously with commit and the
		// optional message is shown.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service playlist unless it already has the UI playlist's order.
				boolean shuffleServicePlaylist = true;
				if (playlist != null) {
					shuffleServicePlaylist = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// The saved preference wins; the playlist, the service and finally SEQUENTIAL are used
		// only when it is null.
		Playlist.ShuffleMode mode;
		mode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Defaults to OFF when nothing is stored, with the same valueOf rule as the shuffle mode.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Pushes the mode to the service and the UI playlist, updates the indicator and persists
		// it with commit before showing the optional message.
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// Same precedence as the shuffle mode: saved preference, then playlist, then service, then
		// OFF.
		Playlist.RepeatMode mode;
		mode = getSavedRepeatMode();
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

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL tints the icon with inactiveColor and SHUFFLE with activeColor.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorFilter = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				case SHUFFLE:
					colorFilter = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in activeColor.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorFilter = inactiveColor;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorFilter = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void restoreListPosition() {
		// Reads "listIndex" from the activity's private preferences, defaulting to 0, the top of
		// the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, using 0 when none is fully visible, plus the
			// playlist's playback state and current track.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit() saves value instantly instead of waiting for activity to stop
					editor.commit();
				}
			}
		}
	}

	/** Stops blinking the current time and leaves it visible. */
	private void stopBlinking() {
		// Does nothing until the time view has been looked up; otherwise it stops the timer and
		// leaves the time visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so the text can still
		// be saved and compared.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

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

	private void playTrack(int position) {
		// Marks the track current, then starts it only when the adapter has an item at that
		// position and the service is bound. When the service is not yet connected it binds with
		// the same intent and returns, leaving the UI refresh to onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
			this.startService(startIntent);

			// The title view is looked up again on the next setTrackTitle.
			trackTitleView = null;

			if (!serviceBound) {
				bindingRequested = true;
				this.bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/** Shows the track info dialog for the given track and stream metadata. */
	void showTrackInfo(final AudioItem track, final TrackInfo2 result) {
		// Clears the fetch state at once, then on the UI thread removes the progress dialog, fills
		// the info fields and shows the info dialog. Example: with stream info whose song title is
		// "Live Set", the title becomes the track title, two line separators and "Live Set", and
		// the stream section lists status, current and unique listeners, peak, maximum and bitrate
		// on separate lines.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastText;
					// TrackInfo2.empty() is compared by reference, and empty info yields only the
					// track title and no stream section.
					if (result != null && result != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = track.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(track.uri);
				}
			});
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", no year and album "B" gives "Song (A, B)"; a remote
		// item adds a space and its URI. An item without a title uses its URI alone, and the
		// result is wrapped in the listening_to string.
		String trackTitle = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackTitle = item.title;
			String composer = item.artist;
			String performer = item.year;
			String album = item.album;
			boolean hasComposer = composer != null && composer.length() > 0;
			boolean hasPerformer = performer != null && performer.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			if (hasComposer || hasPerformer || hasAlbum) {
				trackTitle += " (";
				if (hasComposer) {
					trackTitle += composer;
					if (hasPerformer) {
						trackTitle += ", " + performer;
					}
					if (hasAlbum) {
						trackTitle += ", " + album;
					}
				} else if (hasPerformer) {
					trackTitle += performer;
					if (hasAlbum) {
						trackTitle += ", " + album;
					}
				} else if (hasAlbum) {
					trackTitle += album;
				}
				trackTitle += ")";
			}
			if (item.isRemote()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
			}
		} else if (item != null) {
			if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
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

	private void showRefreshIndicator() {
		// Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
		// defers it to onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// Shown once the options menu provides the refresh item.
			progressWhenReady = true;
		}
	}

	private void hideRefreshIndicator() {
		// Remove the current refresh progress icon
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing the flag also cancels a deferred request, so a later menu build does not show a
		// stale indicator.
		progressWhenReady = false;
	}

	private void startPlaylistLoad(long maxRefreshAgeMillis) {
		// The manager accepts the saved file only up to the given age and answers with a LOADED or
		// NOT_LOADED broadcast.
		Intent intent = new Intent("com.BelvoBex.Audio236275.PlaylistManager.action.LOAD", null, this,
				Audio236275_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236275_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshAgeMillis);
		startService(intent);
	}

	/** Returns true if the cached file for the given local URI exists. */
	private boolean cacheFileExists(String localUri) {
		// False without the cache service or for an empty URI; otherwise the service's path for
		// the URI is checked on disk.
		return audioCacheService != null && localUri != null && localUri.length() > 0
				&& new File(audioCacheService.getFilePath(localUri)).exists();
	}

	/** Brings the cache states of the playlist's tracks in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs on a background thread and reconciles cache records with files on disk and with the
		 * playing item, returning true when any record changed. A cached flag is cleared when
		 * caching is off or the file is gone, and a DOWNLOADED record is flagged or reset to NONE.
		 * Queued remote tracks are downloaded, and PLAYING or STREAMING records the service no
		 * longer plays become STOPPED.
		 */
		Audio236275 activity;

		@Override
		protected final Object doInBackground(Object[] elements) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// An empty item is used when the service plays another playlist, so no row
					// matches it.
					AudioItem serviceItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							boolean serviceItemMatch = item.isSameAs(serviceItem);
							if (activity.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									// Clear the saved flag when caching is off or the file is gone.
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !serviceItemMatch)) {
									// The service no longer plays this item
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED;
							// when it is neither playing nor paused, its record is left as is.
							if (playingThis && serviceItemMatch) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									playState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(key, playState);
								modified = true;
							}
						}
					}
				} else {
					// Without the playback service only the cached flag and DOWNLOADED records are
					// reconciled; play states are not touched.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
