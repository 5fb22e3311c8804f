/*
 * Drives a screen that lists the tracks of one playlist and offers play, pause, seek, next,
 * previous, shuffle and repeat controls, plus per-row actions such as setting a ringtone, sharing,
 * showing track info and managing cached downloads. Playback runs in a bound AudioService and
 * caching in a bound AudioCacheService; onStart binds both and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist is either
 * built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio235709_PlaylistManager, which answers with broadcasts that swap the new playlist in and
 * hand it to the service. Shuffle and repeat modes are kept in shared preferences and pushed into
 * both the displayed playlist and the service's playlist. Track-info dialogs use the legacy
 * showDialog and onPrepareDialog flow, and their state is carried across recreation in the
 * instance bundle.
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action on the list and on the controls enters
 * through methods of this class.
 */
public class Audio235709 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; the
	 * progress dialog is shown first and is replaced by the info dialog once data arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone or sound request.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Keys in the activity's own preferences written by saveListState; only the scroll index is
	 * read back, by restoreListPosition.
	 */
	private static final String TRACK_LIST_SCROLL_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Keys in the shared preference file returned by getPrefs, holding enum constant names that
	 * are read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears
	 * serviceBound alone, so the reference can stay non-null while unbound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	/**
	 * Set in cacheConnection.onServiceConnected; code that reads it checks for null because the
	 * binding arrives asynchronously after onStart.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheCallback;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Views looked up lazily by their setters; onStop nulls titleView and seekBar, so the next use
	 * finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set before bindService so onStart does not bind a second time while the connection is still
	 * pending; reset in onStop after unbinding.
	 */
	private boolean bindRequested = false;

	/**
	 * playlistExpandable decides whether the playlist goes through the manager service;
	 * needRefreshAction decides whether the refresh menu item is kept in onCreateOptionsMenu.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing, and is
	 * compared against the no_track string to tell the placeholder from a real title.
	 */
	private String statusText;

	/**
	 * Label resource id used for share text when nothing is playing; -1 means it has not been
	 * resolved yet and onCreate fills it.
	 */
	int fallbackTextId = -1;
	/**
	 * Auto-play requests from the launching intent; a non-negative index wins over the pending
	 * flag, and both are consumed once either on service connection or in refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;

	/**
	 * True when the refresh spinner should show but the menu item does not exist yet;
	 * onCreateOptionsMenu replays it through showRefreshAction.
	 */
	boolean refreshPending;
	private MenuItem refreshMenuItem;

	/**
	 * Start at a fixed default until applyThemeColors replaces them from the toolbar theme or
	 * swatch; toolbarColor is set only from a valid swatch.
	 */
	private int textColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarColor;

	/**
	 * Flags that gate which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; shareButtonEnabled governs the toolbar share item instead.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	private static boolean enabled = true;

	private PlayerType playerType = PlayerType.STREAM;
	private boolean retainingInstance;

	/**
	 * LocalBroadcastManager keeps the service broadcasts inside this app; each receiver is created
	 * and registered once per onStart and unregistered and nulled in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track-info dialog state; all of it is written in onSaveInstanceState and read back in
	 * onCreate so a dialog open during rotation is rebuilt with the same content and scroll
	 * position.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is in use, and it is
	 * saved as a Parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask runningTask;
	/**
	 * Compared by isNewBadHtml to skip the stream-info fetch for one stream uri; marked volatile
	 * because it may be read from task threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Analytics identity of this screen.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio235709_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Reconciles the cache service's records for every playlist track with the files on disk and
	 * with the live playback state, off the main thread. The activity field must be set before
	 * execute because doInBackground dereferences it without a check. The Boolean result says
	 * whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio235709 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads activity fields from the background thread; playlist and service references
			// are taken as they stand at this moment.
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When caching is disabled, fileExists is false for every item below, so every
				// cached flag is cleared and every DOWNLOADED record is reset to NONE.
				boolean playlistIsCached = CachePrefs.isCacheEnabled();
				boolean cacheFilesInQueue = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another playlist, a placeholder item is used as the
					// comparison target so rows are not taken for the playing track.
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					// Checks isCancelled on each pass so cancel(true) in onStop stops the loop
					// between items.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean selected = item.isSameAs(currentTrack);

							// first, works for tracks in playlist and in cache
							if (activity.audioCacheService.containsItem(uri)) {
								// A record flagged as cached whose file is gone, or whose caching
								// is disabled, loses the flag; the state field itself is not
								// touched in this branch.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = playlistIsCached && activity.hasCachedFile(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = playlistIsCached && activity.hasCachedFile(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// if download queued in playlist but not cached then initiate the download
								if (cacheFilesInQueue && cacheState == CacheItem.CacheState.QUEUED) {
									// Live streams and non-cacheable items stay queued and are
									// never downloaded here.
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								// if it is no longer the track being played then mark it as stopped
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingCurrentPlaylist || !selected)) {
									// Example: the service moved from track 2 to track 3, so track
									// 2's record still says PLAYING and is set to STOPPED because
									// it no longer matches the current item.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// second, only works for current track
							if (playingCurrentPlaylist && selected) {
								// Mirrors the service onto the current track's record: STREAMING
								// or PLAYING while playing, PAUSED while paused; a stopped service
								// leaves the record as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file consistency checks run; no
					// play-state updates are possible.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = playlistIsCached && activity.hasCachedFile(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = playlistIsCached && activity.hasCachedFile(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Autoboxed, so onPostExecute always receives a non-null Boolean.
			return (result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needSync = (Boolean)result;
			// Redraws only when the pass was not cancelled, something changed and the list view
			// still exists.
			if (!isCancelled() && needSync && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Needs a non-empty name and an existing file at the path the cache service builds for it;
	 * without a bound cache service the answer is false.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Applies playlist manager results: loaded and expanded playlists replace the displayed one, a
	 * failed load triggers expansion, and an expansion error hides the refresh spinner.
	 * PLAYLIST_SAVED is registered in onStart but matches no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap; a service with no playlist counts as playing this one,
				// so the loaded playlist is handed to it.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Captured before the swap so the loaded playlist takes the current modes, read
				// from preferences first, instead of whatever it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the result through a static holder, not through the intent.
				Playlist loadedPlaylist = Audio235709_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// replace the current with loaded playlist
					Audio235709.this.playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the current index with the service before the adapter is rebound,
					// then writes the aligned playlist back through savePlaylist.
					refreshAfterPlaylistLoaded();
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Restarts the blinking time display when the service was paused on this
					// playlist before the reload.
					updateSeekBarUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			}
			else if ("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand playlist
				expandPlaylist();
			}
			else if ("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist but without savePlaylist, since
				// expandPlaylist already asks the manager to save after expanding.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio235709_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// replace the current with loaded playlist
					Audio235709.this.playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshAfterPlaylistLoaded();
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// hide refresh action
				hideRefreshAction();
			}
			else if ("com.BelvoBex.Audio235709.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus constant name; valueOf throws on any
				// other non-null text.
				String result = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(result);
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

	/**
	 * Reconnects the service with a freshly loaded playlist object while keeping the playing track
	 * selected. When the service holds a different object for the same playlist, the service's
	 * index is kept if it still points at the same item; otherwise the item is searched by
	 * identity and then by uri. Example: the service plays index 4, the reload moved that track to
	 * 2, so the item at 4 differs, indexOf returns 2 and the new playlist's index becomes 2. A
	 * service playing an unrelated playlist is left alone through the early return.
	 */
	private void refreshAfterPlaylistLoaded() {
		if (audioService != null && playlist != null) {
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null) {
				Playlist.checkConsistency();
				if (!playbackPlaylist.equals(playlist)) {
					if (!playbackPlaylist.isSameAs(playlist)) {
						// The service keeps its own playlist; neither its state nor its playlist
						// is touched.
						return;
					}
					int currentTrack = playbackPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !playlist.isValidIndex(currentTrack) || !AudioItem.areSame(playlist.getItem(currentTrack), audioService.getCurrentItem())) {
						// find current pos by matching item or uri in reloaded playlist instead
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = playlist.indexOf(currentItem);
							// Falls back to matching by uri when the reloaded item is a new object
							// that indexOf does not match.
							if (currentTrack == -1) {
								currentTrack = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// keep the index of the current track when it is found in reloaded playlist
					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}

				// Copies the real playback state so the rows can show the playing or paused track.
				playlist.playbackState = audioService.getState();
			}

			// Also reached when the service has no playlist yet, which gives it this one.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Updates the controls from playback broadcasts, but only while the service plays the
	 * displayed playlist; all broadcasts are ignored otherwise. TRACK_CHANGED is registered in
	 * onStart but matches no branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

				// The state extra must be present and be a PlaybackState constant name; valueOf
				// throws otherwise.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkingStatus();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// After onStop nulls seekBar, it has to be found again before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingStatus();
						// Keeps the no_track placeholder but blanks any real title once playback
						// stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBarUi();
						updatePlayPauseButtons(true);
						stopBlinkingStatus();
						break;
					case Paused:
						// Paused shows the play button and makes the time display blink until
						// stopBlinkingStatus runs.
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;
					default:
						break;
				}
				// Redraws every row so the playing indicator follows the new state; playlistView
				// is set in onCreate.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares units with the duration that updateSeekBarUi set as the
					// seek bar maximum, so it can be passed straight to setProgress.
					int currentSeekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
				}
			}
			else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, a real title is
				// blanked instead, matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)  {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" with each missing part and its comma left out, appends
	 * the uri for remote items, and falls back to the uri when there is no title. Example: title
	 * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", and a remote item adds " "
	 * plus its uri. The result always goes through the listening_to string, even when the text is
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
							if (hasYear) {
								title += ", " + year;
							}
						}
						else if (hasYear) {
							title += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						}
						else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				nowPlayingText = title;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Runs the storage-permission step before setting a sound; request codes 1, 2 and 3 mean
	 * ringtone, notification and alarm. The code and track are stored in fields because the
	 * rationale dialog and the permission result arrive later, in onRequestPermissionsResult. When
	 * the permission is already held, the sound is set at once and the pending values are cleared.
	 */
	private void requestPermissionThenSetSound(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button reads pendingRequestCode at click time; declining or
				// cancelling clears both pending values so no late result acts on them.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio235709.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
		else {
			// Request codes outside 1 to 3 do nothing but still clear the pending values.
			switch (requestCode) {
				case 1:
					setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon tinted with iconColor, SHUFFLE keeps the current
	 * drawable and tints it with textColor so the on state stands out, and any other mode resets
	 * both.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = this.textColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the displayed playlist, to the service's playlist, to the
	 * indicator and to preferences, then shows the toast if one is given. Turning shuffle on
	 * reorders the displayed playlist; turning it off only changes the mode field here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// update playlist being displayed
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		// update playlist being sent to audio service
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				// no reshuffling when the playing playlist has the same tracks as the displayed one
				if (currentPlaylist != null && audioPlaylist.hasSameOrder(currentPlaylist)) {
					reshuffle = false;
				}
				if (reshuffle) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf in loadSavedShuffleMode; commit
				// writes synchronously, so getShuffleMode sees the new value at once.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// inform of the shuffle change with toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the repeat or repeat-one icon and tints OFF with iconColor and the active modes with
	 * textColor, so the indicator shows which of the three modes is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.textColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.textColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its setter and the displayed playlist through its
	 * field, so both follow the same mode even when they are different objects.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// inform of the repeat mode change with toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Yes and no share one listener, so callers switch on the button id; a cancel by back press or
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Updates statusText even when the view cannot be found, so onSaveInstanceState and the
	 * placeholder checks still see the latest text.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A service playing another playlist always shows the play button here, whatever the
		// caller passes.
		playing &= isPlayingCurrentPlaylist();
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

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Hands the playlist over through the manager's static holder before starting the save; the
	 * file name matches the one used by schedulePlaylistLoad and expandPlaylist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.BelvoBex.Audio235709.PlaylistManager.action.SAVE",
				null,
				this,
				Audio235709_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio235709_playlist.json");
		Audio235709_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is forwarded to the manager; onCreate passes 0 while track info is shown or fetched
	 * and 86400000 ms, that is 24 hours, otherwise.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.BelvoBex.Audio235709.PlaylistManager.action.LOAD", null,
				this, Audio235709_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio235709_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * -1 in both means no ringtone or sound request is waiting for a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone-capable device when a ringtone is requested; each failure shows its own
	 * toast. Only then does SetRingtoneService get the item, the playlist folder and the sound
	 * type. An invalid index leaves item null and gives the could-not-get-item toast.
	 */
	private void setRingtoneOrSound(int trackIndex, int soundType) {
		boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			Toast.makeText(this,	getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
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
	 * Only the three RingtoneManager types are accepted; any other value throws, which the callers
	 * avoid by passing only those constants.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Moves the displayed playlist to the row, hands the playlist to the service and asks it to
	 * play that index. The item is fetched through the adapter, so nothing is sent when the
	 * adapter has no row there or the service is not bound yet; the index change on the playlist
	 * still happens. titleView is nulled so the next title update finds the view again.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null;
			// Binds when the connection is not up yet, otherwise refreshes the seek bar right away
			// since no onServiceConnected will come.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarUi();
			}
		}
	}

	/**
	 * A value of -1 means the text color is derived from the toolbar theme; any other value is
	 * used as given. The icon color starts as the text color and is adjusted by the theme, and
	 * both tint the control buttons, the time labels and the mode indicators.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			textColor = toolbarColor;
		}

		iconColor = textColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

	}

	/**
	 * Reuses one Toast so quick toggles replace the text instead of queueing a message per tap.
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

	private Toast toast = null;

	/**
	 * Seeds the manager with an empty playlist that carries the folder, the current modes and this
	 * class name, then passes the resource array ids so the manager builds the tracks itself. It
	 * asks for a save after expanding and shows the refresh spinner; the result comes back as
	 * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.BelvoBex.Audio235709.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio235709_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio235709/playlist_9";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio235709_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio235709_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio235709_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio235709_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio235709_track_types);

		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio235709_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist on later ones, then restores
	 * the saved scroll position. A pending auto-play runs only when the service is stopped or
	 * paused on another playlist, so a playing or paused session of this playlist is not
	 * interrupted. The requested index wins over the generic pending flag, and both are cleared
	 * after the check even when nothing was started.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio235709));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the row position;
	 * onContextItemSelected reads both back. The ringtone entry appears only on phone-capable
	 * devices, and the track-info entry only when the row has an item.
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
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A named file shared by every activity using this name, unlike getPreferences in
	 * saveListState, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.BelvoBex.AudioActivity",
				Context.MODE_PRIVATE);
		return(prefs);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as 0 so the list restores
			// to the top.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(TRACK_LIST_SCROLL_INDEX, firstPosition);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(TRACK_LIST_SCROLL_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * loadSavedRepeatMode returns OFF when nothing is stored, so the fallbacks below are reached
	 * only when the preference file itself cannot be opened.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
		return(repeatMode);
	}

	/**
	 * Same resolution as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
		return(shuffleMode);
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String state = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			// An unknown stored name makes valueOf throw instead of returning null.
			repeatMode = Playlist.RepeatMode.valueOf(state);
		}
		return(repeatMode);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String state = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(state);
		}
		return(shuffleMode);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE disables
		// the ringtone features.
		return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores dialog and refresh state, reads
	 * the auto-play request and then chooses how the playlist is obtained. Service binding and
	 * receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio235709_activity_title);

		Intent intent;
		ViewStub stub;
		ImageView imageView;

		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons exist only after the stub is inflated, so this lookup must follow it.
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
		imageView = (ImageButton)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		imageView = (ImageButton)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		imageView = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (fallbackTextId == -1) {
			fallbackTextId = LabelFormatter.getDefaultLabelId(this);
		}

		// Track info was being shown or fetched when the activity was destroyed; this decides the
		// maximum load age below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// -1 means no specific track was requested.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load already running in the manager, for example across rotation, is not restarted;
		// only the refresh spinner is restored when it is expanding.
		if (!Audio235709_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio235709_track_types,
					R.array.Audio235709_track_files);
			// An expandable playlist is loaded asynchronously and arrives as PLAYLIST_LOADED, or
			// as PLAYLIST_NOT_LOADED, which then triggers expansion.
			if (playlistExpandable) {
				needRefreshAction = true;
				// load without age limit while track info is being shown or fetched
				schedulePlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio235709/playlist_9";
				expander = expander.fromResources(this, R.array.Audio235709_track_files,
						R.array.Audio235709_track_titles, R.array.Audio235709_track_descriptions,
						R.array.Audio235709_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName  = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On recreation these flags were already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio235709_track_types,
						R.array.Audio235709_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio235709_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Lets the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Derives colors from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	private int displayRotation = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called after the system write-settings screen; if the permission is now granted, the stored
	 * request moves on to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionThenSetSound(pendingRequestCode, pendingTrackIndex);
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

	/**
	 * The Activity caches each dialog built here until removeDialog, and onPrepareDialog fills it
	 * each time it is shown. Cancelling the progress dialog cancels the fetch, drops the pending
	 * item and removes the dialog so the next request builds a fresh one.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int i) {
		Dialog dialog = null;

		switch (i) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (runningTask != null) {
							runningTask.cancel(true);
							runningTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its inner
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cleared on dismissal so a recreated activity does not reopen the
							// dialog.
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
				break;
		}

		if (dialog == null)
			dialog = super.onCreateDialog(i);

		return(dialog);
	}

	/**
	 * Promotes share to an always-visible icon or removes it, and keeps the refresh item only for
	 * expandable playlists. A spinner requested before the menu existed is shown now through
	 * refreshPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items fall through to super when there is no playlist. The shuffle items apply the
	 * mode but still return false, so super also sees them. Share prefers the service's
	 * now-playing text plus uri and otherwise builds text from the displayed playlist's current
	 * item.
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
				saveListState();
				expandPlaylist();
				getEventPrefix();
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
				String nowPlayingText = "";
				// Example: the service reports "Song" for a remote item, so the share text is the
				// listening_to string with "Song", a space and the item's uri.
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// With no usable text, the share falls back to the default label resolved in
				// onCreate.
				String shareText = nowPlayingText.length() == 0
						? getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackTextId))
						: nowPlayingText;
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position on every pause, so the list comes back at the same row after
		// refreshes and recreation.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section shows its heading, divider and text only when its
	 * value is non-empty, and a missing title shows the track_has_no_title text. For the progress
	 * dialog, the fetch for pendingItem starts here, so it restarts after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// A dialog reopened by the framework after the user closed it keeps its old
				// content.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView;
				View headerView;
				View lineView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
					}
					else {
						// Without the description view, the scroll restore below is skipped.
						break;
					}

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout, when the content height is
						// known; called at once it could be clamped to zero.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml skips the network fetch and
						// shows empty info at once.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask2 task = new StreamInfoTask2(new Audio235709$16(this, item));
							runningTask = task;
							task.execute(new String[] { item.uri });
							break;
						}
						// With empty info, showTrackInfo shows only the item title and
						// description.
						showTrackInfo(item, TrackInfo2.empty());
						break;
					}

					pendingItem = item;
					TrackInfoCallback resultListener = new Audio235709$17(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(resultListener);
						runningTask = assetTask;
						try {
							String uri = item.uri;
							// Assets are opened at folder/uri; without a playlist the fixed folder
							// is used, and an empty folder opens the uri as given.
							String folder = playlist != null ? playlist.folder : "Audio235709/playlist_9";
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd can throw for compressed or missing assets; the dialog is
							// then replaced on a later loop pass by one with the item's title and
							// description, because removing it inside onPrepareDialog is avoided.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							if (handler != null) {
								handler.post(new Audio235709$18(this, item));
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(resultListener);
						runningTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
				else {
					if (handler != null) {
						handler.post(new Audio235709$19(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the radio entries that match the current modes each time the menu is shown, since the
	 * modes can change from the indicator buttons.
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
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestPermissionThenSetSound; the stored track index is used
	 * because the result carries only the code. The pending values are cleared for every code,
	 * including ones passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to an expandable playlist: an EXPANDED status triggers a new expansion, and a
	 * SAVED status reloads the saved file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio235709_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. The dialog's scroll offset is captured only
	 * while it is showing, so otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * task callbacks touch views safely.
	 */
	final private Handler handler = new Handler();

	/**
	 * False for a null uri or the uri stored in lastBadHtml, true for any other uri.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Clears the running task and pending item at once, then on the main thread removes the
	 * progress dialog, fills the info fields and shows the info dialog. Example: a stream
	 * reporting song "X" gets the title item.title, two line separators and "X", plus a block with
	 * the online or offline status, listener counts and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		runningTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title;
					String shoutcast;

					// Null or the empty placeholder means no stream data: only the item title, and
					// the stream block is left empty so its section is hidden.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						title = item.title;
						shoutcast = "";
					} else {
						final String NEWLINE = System.getProperty("line.separator");

						title = trackInfo.getSongTitle().length() > 0
								? item.title + NEWLINE + NEWLINE + trackInfo.getSongTitle()
								: item.title;

						shoutcast =
								(trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ NEWLINE
										+ (getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
										+ NEWLINE
										+ (getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
										+ NEWLINE
										+ (getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
										+ NEWLINE
										+ (getString(R.string.metadata_bitrate, trackInfo.bitrate));
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Cleared so onPrepareDialog hides these sections for every item shown through
					// this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens at the top instead of at a scroll offset left from a
					// previous one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and bindRequested, binds the cache
	 * service, and registers each receiver once. updateSeekBarUi then shows the placeholder state
	 * until onServiceConnected fills in the real one.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.BelvoBex.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.BelvoBex.Audio235709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.BelvoBex.Audio235709.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBarUi();
	}

	/**
	 * False while unbound, with no playlist, or when the service plays another playlist; most UI
	 * updates in this class depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean hasAudio = audioService != null;
		boolean hasPlaylist = playlist != null;
		boolean isPlaying = hasAudio && hasPlaylist && playlist.isSameAs(audioService.getPlaylist());
		return (isPlaying);
	}

	/**
	 * Gets the service from the binder and restores the paused blink. A service already holding a
	 * non-empty copy of this playlist is adopted, so the activity and the service share one
	 * object; an empty service gets this playlist instead. A service playing another playlist is
	 * left alone. Auto-play requests run afterwards.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			updateSeekBarUi();
			// The reference from serviceRef may be null, so each use below checks it.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						// From here on, index and shuffle changes made through this field also
						// change what the service plays.
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else {
					// inform service about playlist being used
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// auto play the requested track, or the first one when auto play is pending
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at its current file and then starts merging this activity's own
	 * cache file into it; the file is set before the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoadAndMerge("Audio235709_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; stopBlinkingStatus
	 * stops the timer and leaves the label visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	private boolean statusVisible = false;

	/**
	 * Refreshes the seek bar and time label and posts itself again after 1000 ms while the service
	 * is playing; the first pause or stop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeekPosition = audioService.getPosition();
					// -1 means the service has no position, and the label shows 0:00.
					if (currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
					}
					else {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void stopBlinkingStatus() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With no service or another playlist playing, it resets everything to the no_track
	 * placeholder and disables seeking. Otherwise it sets the maximum to the duration, shows the
	 * title when none is shown, fills position and total time, starts the progress updater while
	 * playing and attaches the seek listener.
	 */
	private void updateSeekBarUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingStatus();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else {
				seekBar.setEnabled(true);
			}

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// A title set earlier by a broadcast, such as an error message, is kept; only the
				// placeholder or a missing title is replaced.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentSeekPosition = audioService.getPosition();
				int totalTime = audioService.getDuration();

				// -1 from the service means unknown, so the bar sits at 0 and the labels show
				// 0:00.
				seekBar.setProgress(currentSeekPosition != -1? currentSeekPosition : 0);
				setCurrentTimeText(currentSeekPosition != -1? TimeFormatter.format(currentSeekPosition) : "0:00");
				setTotalTimeText(totalTime != -1? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; the progress updater calls setProgress with fromUser
					// false, so its updates never send seeks back to the service.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			// visually synchronize the buttons with track play state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters the receivers and drops cached views.
	 * bindRequested is reset so the next onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio235709_PlaylistManager.isSavingOrExpanding(this)) {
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

		hideRefreshAction();
		stopBlinkingStatus();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// -1 means no swatch color; the controls keep their background, but text colors are still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play sends the playlist's current index to the service. Previous and next go through the
	 * service when it plays this playlist; otherwise they only move the displayed playlist's
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
								audioService.getPrevAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					}
					else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
					// step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position and the group id selects the action, matching
	 * onCreateItemContextMenu; an item id of -1 and unknown groups go to super. All handled groups
	 * return true, even when their checks fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			default:
				return super.onContextItemSelected(menuItem);
			case 6: { // track info
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			}
			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					// From Android M on, writing system settings needs the user to allow it on a
					// settings screen first; the storage-permission step follows after that.
					if (canWriteSettings()) {
						requestPermissionThenSetSound(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSetSound(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSetSound(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4: // share
				if (shareMenuEnabled) {
					String nowPlayingText;

					AudioItem audioItem = null;
					Intent shareIntent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackTextId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Wraps a play intent for this row in a PendingIntent and gives it to the cache
			// download, so playback starts once the file is downloaded; a second PendingIntent
			// lets the service reload the saved playlist. Separate ids from IdGenerator give the
			// two PendingIntents separate request codes. Without a bound cache service, the same
			// request goes out as a DOWNLOAD intent.
			case 11: { // play from cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = item.title;

						Intent audioIntent = new Intent(
								"com.BelvoBex.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
						audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist.id);
						}
						audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio235709_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.BelvoBex.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Audio235709_PlaylistManager.createLoadIntent(
								this, "Audio235709_playlist.json");
						audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						PendingIntent launchIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
						if (launchIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, launchIntent);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.BelvoBex.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", launchIntent);
								startService(cacheIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download without auto-play; live streams and non-cacheable items are
			// ignored.
			case 12: { // enqueue
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						}
						else {
							Intent intent = new Intent(
									"com.BelvoBex.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
							intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: { // cancel
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// When the row is the service's current track, playback is rewound to 0 first; in both
			// cases the record's size is set to 0 and the rows are redrawn. Nothing happens while
			// the audio service is unbound.
			case 18: { // clear from cache
				if (audioService != null && playlist != null) {
					boolean tellSelectProvider = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean clearQueue = false;
					if (tellSelectProvider) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						clearQueue = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						clearQueue = true;
					}
					if (clearQueue) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Play and stream both go through playTrackAt; the service decides how the item is
			// played.
			case 14: // play
			case 15: { // stream
				playTrackAt(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: { // pause
				if (audioService != null && playlist != null) {
					boolean tellSelectProvider = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (tellSelectProvider) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: { // stop
				if (audioService != null && playlist != null) {
					boolean tellSelectProvider = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (tellSelectProvider) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			}
			// Deletes through the bound cache service, or through a DELETE intent when it is not
			// bound.
			case 19: { // delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(item.uri);
						}
						else {
							Intent intent = new Intent(
									"com.BelvoBex.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Before Android M, writing settings needs no runtime grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else return true;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise refreshPending
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		refreshPending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
	}

	/**
	 * Always clears refreshPending, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * app's package; the result returns to onActivityResult. Declining or cancelling clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = track;
		// send user to approve permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.BelvoBex"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

}
