/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, seek, shuffle and repeat controls. The
 * playlist is either built directly from resource arrays, or loaded or expanded by the
 * Audio237003_PlaylistManager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver applies. onStart binds the audio and cache services and registers the
 * three receivers, and onStop saves the playlist, unbinds and unregisters, so every
 * service-dependent path checks audioService or cacheService for null first. Shuffle and repeat
 * modes are kept in shared preferences, mirrored into both the displayed playlist and the
 * service's playlist. Context-menu actions cover track info dialogs, caching, and setting a track
 * as ringtone, notification or alarm sound after the write-settings and storage permissions are
 * granted.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Receives the control-button clicks and, through the two PlaylistAdapter listener interfaces, the
 * row clicks and row context menus, so all user input ends up in the handlers of this activity.
 */
public class Audio237003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Reconciles the cache service's per-item records with the files on disk and, when an audio
	 * service is bound, with the track it is playing. doInBackground returns a Boolean that says
	 * whether any record changed, and onPostExecute then redraws the list. The activity field must
	 * be assigned before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio237003 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object params[]) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			// With no playlist or no cache service nothing is reconciled, and the result stays
			// false, so onPostExecute leaves the list alone.
			if(currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				// With an audio service bound, the loop below also syncs playing, paused and
				// streaming states. Without one, only the cached flag and DOWNLOADED state are
				// repaired.
				if(activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if(playingCurrentPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// The empty item stands in for the current track when the service plays
						// some other playlist. In that case selected only ever appears together
						// with playingCurrentPlaylist, which is false, so its value does not
						// matter.
						currentTrack = AudioItem.empty();
					}
					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize; i++) {
						// Cancellation is checked before each item, so the cancel(true) issued
						// from onStop ends the pass between items rather than after the whole
						// playlist.
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean selected = item.isSameAs(currentTrack);
							if(activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// An item flagged as cached loses the flag when caching is turned
								// off or its file is gone, so the row no longer offers local
								// playback.
								if(cacheItem.cached) {
									if(!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										result = true;
									}
								} else
								if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
									else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading here only when auto download is
								// on, and only for cacheable items that are not live streams, the
								// same test the context-menu download actions use.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri);
								} else
								if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A record left in PLAYING or STREAMING that is not the
									// service's current track is set to STOPPED, so at most the
									// current row shows as active.
									if(!playingCurrentPlaylist || !selected) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if(playingCurrentPlaylist && selected) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else
								if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}

				} else {
					// Without an audio service, only the two flag repairs run. The continue
					// statements skip the result update for items that need no change.
					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.cached) {
									if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
									if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
									else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								// Reached only after one of the two repairs ran for this item, so
								// result is true only when a record was actually written.
								result = true;
							}
						}
					}

				}
			}
			// Autoboxed to Boolean. onPostExecute casts it back.
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not touch the list, since onStop may already have released the
			// views and services.
			if(isCancelled())
			return;
			// The list is redrawn only when the background pass changed a record and the
			// RecyclerView exists.
			if(((Boolean)result).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}
		}

		CacheUpdateTask() {}
	}

	/**
	 * Applies the replies of the playlist manager service to LOAD and EXPAND requests. A loaded or
	 * expanded playlist replaces the field, keeps the current shuffle and repeat modes, and is
	 * pushed to the audio service when that service has no playlist or holds one that isSameAs the
	 * old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, because afterwards the
				// comparison would be against the new list. It is also true when the service has
				// no playlist yet.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap, because getCurrentRepeatMode and
				// getCurrentShuffleMode can fall back to the old playlist's modes.
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist loadedPlaylist = Audio237003_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded list, now with the current modes, is written back to the same
					// json file through the manager.
					savePlaylistFile();
					if(isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						// startIndex is reset whenever the service is handed a playlist, here and
						// in every other place that calls setPlaylist.
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// After a reload while the service is paused on this playlist, the time text
					// blinks again, as it does when the service connects.
					if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					startTextBlink();
				}
			} else
			if("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A LOAD request that produced no playlist falls back to building it again from
				// the resource arrays.
				expandPlaylist();
			} else
			if("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding, and the
				// playback UI is not refreshed. The refresh spinner stops in either case.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist loadedPlaylist = Audio237003_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if(isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenuItem();
			} else
			if(!"com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.BelvoBex.Audio237003.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshMenuItem();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BelvoBex.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates the player controls from the audio service's broadcasts. Every action is ignored
	 * while the service is playing some other playlist, so another screen's playback never shows
	 * up here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!isCurrentPlaylistPlaying()) {

			} else
			if("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
				// The player type is read and discarded. Only the state name drives this branch.
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant, otherwise
				// valueOf throws.
				switch(AudioService.PlaybackState.valueOf(state)) {
				// While preparing, the title shows the service's text, the pause button replaces
				// play, and the time is reset to the start.
				case Preparing:
					if(audioService != null)
					setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTextBlink();
					if(seekBar != null)
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTextBlink();
					// On stop the title is blanked, except when it already shows the no-track
					// text, so that placeholder stays.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTextBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTextBlink();
					break;
				default:
					break;
				}
				// The rows are redrawn after any state change, so row indicators follow playback.
				// recyclerView is expected to exist here, since onCreate sets it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				adapter.notifyDataSetChanged();
			} else
			if("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// refreshPlaybackUi sets from getDuration, and the same value is formatted for
					// the time text.
					int currentSeekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
				}
			} else
			if("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Text that arrives while the service
				// is stopped is replaced by an empty title, unless the placeholder is already
				// showing.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else
				if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			} else
			if(!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action) && "com.BelvoBex.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				setTrackTitle(errorMessage);
			}
		}

	}

	/**
	 * Builds the share text for one item. The title gets the non-empty parts of artist, album and
	 * year in brackets, joined by commas. For example "Song", "Artist", no album and "1999" give
	 * "Song (Artist, 1999)". A remote item also gets its URI appended after a space. An item
	 * without a title uses its URI alone. The result is always passed through the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if(title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if(hasArtist) {
						title = title + artist;
						if(hasAlbum) {
							title = title + ", " + album;
						}
						if(hasYear)
						title = title + ", " + year;
					} else
					if(hasAlbum) {
						title = title + album;
						if(hasYear)
						title = title + ", " + year;
					} else
					if(hasYear)
					title = title + year;
					title = title + ")";
				}
				nowPlayingText = title;
				if(audioItem.isRemote()) {
					if(nowPlayingText.length() > 0)
					nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			} else
			{
				String url = audioItem.uri;
				if(url != null && url.length() > 0)
				nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
		return false;
		return true;
	}

	/**
	 * Precedence is the saved preference, then the playlist, then the service, then OFF.
	 * getSavedRepeatMode returns null only when getAppPreferences does, so the fallbacks apply
	 * only in that case.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else
			if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The same precedence as getCurrentRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if(shuffleMode == null)
				{
					if(playlist != null)
					{
						shuffleMode = playlist.shuffleMode;
					} else
					if(audioService != null)
					{
						shuffleMode = audioService.getShuffleMode();
					} else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					}
				}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
		{
			// A missing key gives OFF. A stored name that matches no constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
		{
			// Shuffle mode is stored under PLAYLIST_MODE, the key setShuffleMode writes.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	/**
	 * Collapsing the refresh action view ends the progress display. Clearing the flag stops
	 * onCreateOptionsMenu from starting it again.
	 */
	private void hideRefreshMenuItem() {
		if(refreshMenuItem != null)
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private boolean hasNewErrorHtml(String uri) {
		// False for a null uri. Otherwise true unless the uri is the one recorded in lastBadHtml,
		// in which case onPrepareDialog skips the network lookup and shows empty stream info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCurrentPlaylistPlaying() {
		// Compares by isSameAs, not by reference, so a reloaded copy of the same playlist still
		// counts as the one being played.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted() {
		// The literal is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * The result comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles. maxAge is the oldest saved file, in milliseconds, the
	 * manager is asked to accept.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.BelvoBex.Audio237003.PlaylistManager.action.LOAD", null, this, com.BelvoBex.Audio237003_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237003_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Brings the seek bar, time texts, title and buttons in line with the service. The seek bar is
	 * looked up again on each call because onStop clears the field. Everything is enabled only
	 * while the service plays this playlist, otherwise the controls reset to zero and the
	 * placeholder title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when the title view is not yet
					// known or shows nothing or the placeholder, so an error message set earlier
					// survives a refresh.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
					int currentSeekPosition = audioService.getPosition();
					String currentTimeText;
					// A position of -1 means none is known, shown as the start of the track.
					if(currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						currentTimeText = TimeFormatter.format(currentSeekPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int totalTime = audioService.getDuration();
					String totalTimeText;
					if(totalTime != -1)
					totalTimeText = TimeFormatter.format(totalTime);
					else
					totalTimeText = "0:00";
					setTotalTimeText(totalTimeText);
					// Starts the once-a-second progressUpdater chain, which keeps rescheduling
					// itself while the service plays.
					if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh. User drags seek the service only while
				// this playlist is the current one, but the time text follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();
				// The rows are redrawn so no row keeps a playing or paused indicator for a
				// playlist the service is not playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores the pending request, then asks the user whether to open the system write-settings
	 * screen. A positive answer launches it with request code 50, and onActivityResult resumes
	 * setRingtoneWithPermission from the stored type and track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch(which) {
				// Any answer other than positive, and a cancel, clear the pending request.
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI names this app, so the settings screen opens on its own
					// write-settings toggle.
					intent.setData(Uri.parse("package:com.BelvoBex"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}
		, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		}
		);
	}

	private void restoreListPosition() {
		// Read from the activity's own preferences, not the shared app file that holds the modes.
		// 0, the default, is the first row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if(layoutManager != null) {
			// -1 means no row is fully visible, and then the top row is stored.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstPosition == -1)
			firstPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstPosition);
					if(playlist != null) {
						// The playback state and current index are saved together with the list
						// position, under the same preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager receives the playlist through its static setter, and the intent carries only the
	 * file name, so the setter must run before startService.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.BelvoBex.Audio237003.PlaylistManager.action.SAVE", null, this, com.BelvoBex.Audio237003_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237003_playlist.json");
		com.BelvoBex.Audio237003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(String value) {
		// The view is looked up lazily and cached. onStop does not clear it, unlike the title view
		// and seek bar.
		if(currentTimeView == null)
		currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		currentTimeView.setText(value);
	}

	/**
	 * Applies the mode to the service and the displayed playlist, updates the icon and persists it
	 * under REPEAT_MODE, the key getSavedRepeatMode reads. A null or empty message shows no toast,
	 * which the menu handlers rely on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null)
		audioService.setRepeatMode(repeatMode);
		if(playlist != null)
		playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		showToast(toastMessage);
	}

	/**
	 * Permission request codes 1, 2 and 3 match the menu groups. The ringtone service type passed
	 * for them is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// The pending values are stored first, because the rationale dialog's listeners and
		// onRequestPermissionsResult read them later instead of the parameters.
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog asks first and a positive answer requests with
			// pendingPermissionType. Otherwise the system request goes out at once. Either way the
			// answer arrives in onRequestPermissionsResult.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio237003.this, new String[] {
							"android.permission.WRITE_EXTERNAL_STORAGE"
						}, pendingPermissionType);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}

			}
			, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}

			}
			);
			else
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, requestCode);
		} else {
			// With storage permission already granted, the service starts at once and the pending
			// request is cleared, since no callback will follow.
			switch(requestCode) {
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sets the mode on the displayed playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen, then updates the icon and stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			playlist.shuffle();
		}
		Playlist audioPlaylist;
		if(audioService != null)
		audioPlaylist = audioService.getPlaylist();
		else
		audioPlaylist = null;
		if(audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service's list already has the same order as the freshly shuffled local
				// one, it is left alone, so the two stay in step. Otherwise it is shuffled on its
				// own.
				boolean sameOrder = playlist != null && audioPlaylist.hasSameOrder(playlist);
				if(!sameOrder)
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		showToast(toastMessage);
	}

	private void setTotalTimeText(String value) {
		if(totalTimeView == null)
		totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		totalTimeView.setText(value);
	}

	/**
	 * statusText is stored even when the view is missing, because several checks compare it with
	 * the no-track text and onSaveInstanceState keeps it across recreation.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if(trackTitleView == null)
		trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
		trackTitleView.setText(value);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before the options menu exists, the wish is remembered in startProgressWhenReady, and
	 * onCreateOptionsMenu starts the progress once the item is found.
	 */
	private void showRefreshMenuItem() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is reused, so a rapid new message replaces the one showing instead of
			// queueing behind it.
			if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
				return;
			}
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. A non-empty stream song title follows the item
	 * title after a blank line. Non-empty stream info adds a status line and listener and bitrate
	 * lines. Artist, album and year are always blanked, so those dialog sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcast;
		// The empty instance is compared by reference, so only that exact object counts as no
		// stream info.
		if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(trackInfo.getSongTitle().length() > 0)
			trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			else
			trackInfoTitle = item.title;
			// A non-zero status selects the online text, zero the offline text.
			shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the running task and the pending item, then on the main thread swaps the progress
	 * dialog for the info dialog. handler is created with the activity, so the posted work runs on
	 * the thread that created it.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					// A fresh dialog starts at the top, unlike a restored one, which uses the
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorHtml(item.uri);
				}

			});
		}
	}

	/**
	 * ringtoneType is a RingtoneManager TYPE_ value. Any other value throws in getRingtoneTypeName
	 * when a toast needs the type name.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony for the ringtone type. The first failure shows a long toast and stops.
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
				else
				item = null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the phone ringtone type needs telephony. Notification and alarm
					// sounds are allowed on devices without a phone.
					if(!supportsRingtones() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, com.BelvoBex.SetRingtoneService.class);
					intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder goes with the item so the service can find a track
					// stored as an asset.
					intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager is treated as supported.
	 */
	private boolean supportsRingtones() {
		// The literal is the value of Context.TELEPHONY_SERVICE.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null)
		switch(repeatMode) {
		case OFF:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			// The second filter replaces the first, so the icon ends up tinted with activeColor in
			// SRC_IN mode.
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * SHUFFLE only changes the tint to the active colour and keeps the drawable already set, while
	 * every other mode resets the drawable and uses the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		switch(shuffleMode) {
		case SEQUENTIAL:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private static boolean enabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Last title text set through setTrackTitle. The null and no_track checks elsewhere read this
	 * field instead of the view.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in cacheConnection and cleared in onStop, so onStart binds the cache service only once
	 * per start.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheUpdateTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a value written on another thread is seen by the UI thread that reads it in
	 * hasNewErrorHtml. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from the
	 * resource arrays. It controls saving in onStop, reloading in onRestart and restoring in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistAdapter or the service connection to start track 0 once. Both clear it
	 * after use.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was requested before the options menu existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen. onCreate then fills it with the default label id used for the share
	 * fallback text.
	 */
	int themeColor = -1;
	/**
	 * -1 means no permission request is pending. Set together with pendingTrackIndex and cleared
	 * together on every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colours until applyThemeColor, called from onCreate and onToolbarSwatchReady,
	 * replaces them with theme colours.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops onStart from binding
	 * again while a bind is still in progress.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * the service connection or by refreshPlaylistAdapter, whichever has both a playlist and a
	 * service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Takes the AudioService from the binder, refreshes the controls, and reconciles playlists. If
	 * the service already holds the same playlist, that instance is adopted for display. If it
	 * holds none, the local one is handed over. Auto-play is turned off in both cases, and only
	 * the pending requests below start playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose reference still holds the service. A
			// cleared reference gives null, which the later checks allow.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTextBlink();
			if(playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if(audioPlaylist != null && audioPlaylist.size() != 0) {
					// the service already has a loaded playlist
					if(playlist.isSameAs(audioPlaylist)) {
						// save the currently active playlist
						playlist = audioPlaylist;
						// make sure the playlist doesn't auto-play
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// refresh the currently displayed playlist
						// from the active playlist in the audio service
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				} else {
					// the service does not have a loaded playlist
					// assign our loaded playlist to the service
					audioService.setPlaylist(playlist);
					// make sure the playlist doesn't auto-play
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent takes priority over a plain pending
				// auto-play. Both requests are dropped after one start, so a later reconnect does
				// not restart playback.
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it sets the cache service's current data file and starts loading and merging this
	 * screen's own cache file. On disconnect it drops the bound flag and any pending track-info
	 * loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoadAndMerge("Audio237003_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			pendingLoader = null;
		}

	};
	/**
	 * Toggles the current-time text between VISIBLE and INVISIBLE on each tick, to signal
	 * pause.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Nothing toggles until the time view has been looked up. blinkOn flips only when the
			// view exists, so the cycle resumes in step.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service for the position once a second while playing. It reschedules itself only
	 * while isPlaying stays true, so the chain ends on its own at pause or stop, and it does
	 * nothing once the service field is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int currentSeekPosition = audioService.getPosition();
					if(currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}
		}

	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Each branch matches one control button. Previous and next fall back to moving only the
		// local index when the service is playing something else.
		if(view == null)
			return;
		int viewId = view.getId();
		if(viewId == R.id.play) {
			if(audioService != null) {
				// Play always hands this activity's playlist to the service first, so pressing
				// play switches playback to this list and starts at its current index, or 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if(playlist != null)
					trackIndex = playlist.getCurrentIndex();
				else
					trackIndex = 0;
				intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(viewId == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(viewId == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(viewId == R.id.prev) {
			if(isCurrentPlaylistPlaying()) {
				// When this playlist is the one playing, the service moves to the previous track,
				// and its broadcasts update the screen. Otherwise only the highlighted row moves.
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(viewId == R.id.next) {
			if(isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
			// Toggles between the two shuffle modes and shows a toast with the new one.
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if(viewId == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF.
			switch (getCurrentRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context items carry the track position as their item id and the action as their group
		// id, as onCreateItemContextMenu builds them.
		int itemId = menuItem.getItemId();
		// An item id of -1 has no track, so the base class handles it.
		if(itemId != -1) {
			switch(menuItem.getGroupId()) {
			default:
				return super.onContextItemSelected(menuItem);
			case 6:
				if(playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if(item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 1:
				if(ringtoneMenuEnabled) {
					// Setting a sound takes up to three steps: the write-settings grant, then the
					// storage permission in setRingtoneWithPermission, then the ringtone service.
					// Each step resumes the next from the pending fields.
					if(canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if(shareMenuEnabled) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// Falls back to text built from the app label.
							if(nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, LabelFormatter.getLabel(this, themeColor));
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null)
					startActivity(shareIntent);
				}
				break;
			case 11:
				// Group 11 downloads the item and plays it once the download finishes. The play
				// intent is wrapped in a PendingIntent that the cache service fires. When the
				// cache service is not bound, the same request goes to it as a started-service
				// intent.
				if(playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator. The
						// platform treats PendingIntents with the same request code and matching
						// intents as one, so a shared code could reuse an earlier one with stale
						// extras.
						int requestId = IdGenerator.next();
						String title = item.title;
						Intent audioIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
						audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
						if(playlist != null)
							audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist.id);
						audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", com.BelvoBex.Audio237003_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty())
							audioIntent.putExtra("com.BelvoBex.extra.TITLE", title);
						// The playlist load intent travels with the play request, so the service
						// can reload this playlist from its json file when it fires later.
						Intent playlistLoadIntent = com.BelvoBex.Audio237003_PlaylistManager.createLoadIntent(this, "Audio237003_playlist.json");
						audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent launchIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
						if(launchIntent != null) {
							if(cacheService != null) {
								cacheService.startDownload(item.uri, false, true, launchIntent);
							} else {
								Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", launchIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Group 12 only downloads, with auto-play off, under the same cacheable
						// and not-live checks as group 11.
						if(cacheService != null)
						{
							cacheService.download(item.uri);
						} else
						{
							Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
							intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Group 13 cancels a download, but only through a bound cache service. There is no
				// intent fallback here.
				if(playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if(item != null)
					cacheService.cancelDownload(item.uri);
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row's track.
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service is playing. Otherwise the item does nothing.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed = false;
					// Group 18 rewinds the current track to 0 and resets the cached size of the
					// row's item. For a row that is not playing, it only resets the size, and then
					// only with a bound cache service.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						changed = true;
					} else
					if(cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if(item != null)
					{
						if(cacheService != null) {
							// Group 19 deletes the cached copy, through the bound service or,
							// without one, through a DELETE intent.
							cacheService.deleteFromCache(item.uri);
						} else
						{
							Intent intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when the saved state holds an item whose track info was being fetched.
		// Together with showingTrackInfo, it makes the playlist load use a maximum age of 0
		// instead of one day.
		boolean gettingTrackInfo = false;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio237003_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout rather than
			// taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. The view is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(themeColor == -1)
			themeColor = LabelFormatter.getDefaultLabelId(this);
		// Restores the track-info dialog fields, the status title and the refresh flags, using the
		// keys onSaveInstanceState writes.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			// -1 means the launching intent asks for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is not already loading or expanding, the playlist is either requested
		// from its saved file or, if not expandable, built synchronously from the resource arrays.
		// Otherwise the running job's result arrives through PlaylistManagerReceiver once onStart
		// registers it.
		if(!com.BelvoBex.Audio237003_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio237003_track_types, R.array.Audio237003_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if(showingTrackInfo || gettingTrackInfo)
					maxAge = 0L;
				else
					maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio237003/playlist_15";
				expander = expander.fromResources(this, R.array.Audio237003_track_files, R.array.Audio237003_track_titles, R.array.Audio237003_track_descriptions, R.array.Audio237003_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getCurrentShuffleMode();
				expander.repeatMode = getCurrentRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After a process restart without saved state the expandable flag is recomputed. With
			// saved state, the values restored above are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio237003_track_types, R.array.Audio237003_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(com.BelvoBex.Audio237003_PlaylistManager.isExpanding(this))
				showRefreshMenuItem();
		}
		// The volume keys control the music stream, that is playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The literal is the value of Context.WINDOW_SERVICE.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		// -1 tells applyThemeColor to take the active colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: id 2 is the track-info dialog and id 3 the progress shown while info is
	 * fetched. Each is created once and filled by onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}

			case 2: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its own icon, or removed when not
		// wanted.
		if(shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. If a refresh was requested before
		// the menu existed, its progress starts now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				showRefreshMenuItem();
		} else {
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

	/**
	 * The running fetch is cancelled and the service reference dropped, so late callbacks find
	 * nothing to update.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before re-expanding, so refreshPlaylistAdapter can
			// restore it when the new list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The repeat entries count as handled only with a playlist. Otherwise the base class sees
		// them.
		case R.id.repeat_mode_all:
			if(playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.share: {
			handled = true;
			String nowPlayingText = "";
			// The share text comes from the service's current track when it has one, including the
			// URI of a remote item. Otherwise it comes from the playlist's current item, and
			// failing both, from the app label.
			if(audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, text);
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote()) {
					if(nowPlayingText.length() > 0)
						nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + currentItem.uri;
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if(nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, LabelFormatter.getLabel(this, themeColor));
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			startActivity(shareIntent);
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so returning to the screen restores the
		// scroll.
		saveListPosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a configuration-change save and the next pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section and its heading are shown only when its text is non-empty, and
		// hidden (GONE) otherwise.
		if(id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(titleText != null) {
				String title;
				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					title = trackInfoTitle;
				else
					title = getString(R.string.track_has_no_title);
				titleText.setText(title);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if(artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if(artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if(artistLine != null)
					artistLine.setVisibility(View.GONE);
				if(artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if(albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if(albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if(albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if(albumLine != null)
					albumLine.setVisibility(View.GONE);
				if(albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if(yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if(yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if(yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if(yearLine != null)
					yearLine.setVisibility(View.GONE);
				if(yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if(shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if(shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if(shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if(shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if(shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if(descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if(descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll offset is applied in a post, after layout has measured the text.
					// Earlier, a scroll to trackInfoScrollY could be clamped to a shorter height.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
						scrollView.post(new Runnable() {

							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if(descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if(descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if(descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		} else if(id == 3) {
			// Id 3 starts the fetch that fits the item. Live streams use StreamInfoTask2 unless
			// their URI is the one recorded as bad. Assets use AssetInfoTask on a file descriptor.
			// Anything else uses StreamInfoTask. The running task is kept in trackInfoTask so
			// cancellation and onDestroy can stop it.
			final AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(hasNewErrorHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new Audio237003$16(this, item));
						trackInfoTask = task;
						task.execute(new String[] {
							item.uri
						});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback resultListener = new Audio237003$17(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(resultListener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							// Asset paths are prefixed with the playlist folder. For example, the
							// folder "Audio237003/playlist_15" and the uri "a.mp3" give
							// "Audio237003/playlist_15/a.mp3". An empty folder leaves the uri as
							// it is.
							String folder = playlist != null ? playlist.folder : "Audio237003/playlist_15";
							if(folder != null && !"".equals(folder))
								path = folder + "/" + path;
							assetTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
							});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the dialog still opens with empty
							// stream info, posted to the handler, instead of leaving the progress
							// dialog up.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}

								});
							}
							return;
						}
					} else
					{
						StreamInfoTask streamTask = new StreamInfoTask(resultListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {
							item.uri
						});
					}
				}
			} else
			if(handler != null)
			{
				handler.post(new Audio237003$19(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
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
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		// Request codes 1, 2 and 3 come from setRingtoneWithPermission. The pending request is
		// cleared whatever the outcome.
		switch(requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared for every request code, including codes meant for the base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart. If the manager last expanded, the list is
		// expanded again. If it last saved, the saved file is reloaded, accepting a file up to a
		// day old.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = com.BelvoBex.Audio237003_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the activity is being recreated for a configuration change, until the next
		// onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track-info item is saved only while a fetch is running, and onCreate treats
		// its presence as a fetch to resume.
		if(trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			// The scroll offset is read from the live dialog, so a recreated dialog opens at the
			// same place.
			if(scrollView != null) {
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
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding starts the service if needed. The bind intent's action and extra are the same
		// START request that the service would receive as a started intent.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if(!cacheServiceBound)
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered with LocalBroadcastManager only if not already registered,
		// and onStop unregisters it and clears the field, so register and unregister calls stay
		// paired across starts.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// Brings the controls up to date at once, even before the service connects. Until then the
		// reset branch runs.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the json file do not overlap.
		if(playlistExpandable && !com.BelvoBex.Audio237003_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();
		// The cache pass is cancelled before the cache service is unbound, because doInBackground
		// dereferences the service between its cancellation checks.
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// bindRequested is cleared so the next onStart binds again.
			bindRequested = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next refresh looks these views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
		stopTextBlink();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// -1 means the toolbar has no swatch colour, and the controls keep their background.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Picks the active colour from the argument, or from the toolbar theme's text colour when it
	 * is -1, and derives the inactive colour from the theme's icon colour. Play, pause, previous,
	 * next and the time texts get the active colour. Shuffle and repeat start inactive until
	 * updateModeIcons tints them by mode.
	 */
	private void applyThemeColor(int titleTextColor) {
		if(titleTextColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		} else {
			activeColor = titleTextColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
			inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleLabel = (TextView)findViewById(R.id.track_title);
		if(titleLabel != null)
			titleLabel.setTextColor(activeColor);
		TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
		if(currentTimeLabel != null)
			currentTimeLabel.setTextColor(activeColor);
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null)
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null)
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
		if(totalTimeLabel != null)
			totalTimeLabel.setTextColor(activeColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio237003_activity_title);
	}

	private static String getEventName(){
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics(){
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
		// grant is now present, the ringtone flow resumes with the stored type and track.
		// Otherwise the pending request is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position has no row to play.
		if(position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Item ids are the row position and group ids select the action in onContextItemSelected:
		// 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry needs a
		// telephony radio.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && supportsRingtones())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while playing and while this
		// playlist is the service's, so another screen's playback shows play here.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The current index is set even when the service is not bound. Playback starts only if the
	 * adapter has an item at trackIndex and the service exists.
	 */
	private void playTrackAt(int trackIndex) {
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The adapter is expected to be a PlaylistAdapter and the RecyclerView to exist.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is cleared so the next setTrackTitle looks it up again.
			trackTitleView = null;
			// Reached with audioService set but the connection marked lost. The play intent itself
			// is used to bind again, and the connection callback then refreshes the UI.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The manager gets a playlist holding only the folder, source, modes and owner class, plus the
	 * resource-array ids, from which it builds the full list. SAVE_AFTER_EXPANDING has it write
	 * the json file, and the result arrives as PLAYLIST_EXPANDED. The refresh spinner runs until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.BelvoBex.Audio237003.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.BelvoBex.Audio237003_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio237003/playlist_15";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getCurrentShuffleMode();
		expander.repeatMode = getCurrentRepeatMode();
		expander.ownerClassName = getClass().getName();
		com.BelvoBex.Audio237003_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237003_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237003_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237003_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237003_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237003_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenuItem();
	}

	private void refreshPlaylistAdapter() {
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as both listener arguments. Later
			// calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237003));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a requested track starts when the service is
				// stopped, or paused on another playlist. Paused on this playlist, the request is
				// dropped without playing.
				if(audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if(!pendingAutoPlay)
					return;
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist)
					playTrackAt(0);
			}
			// Cleared on both paths once a service is present, so auto-play is tried only once.
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// A shared preferences file named for the audio activity, not for this screen. Repeat and
		// shuffle modes stored here are read by getSavedRepeatMode and getSavedShuffleMode.
		return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// Needs a bound cache service and a non-empty file name. The path comes from the service,
		// and only the file's existence is tested.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// hands the given playlist to the audio service, keeping the current track when it is the same playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if(audioService != null && loadedPlaylist != null) {
			Playlist playbackPlaylist = audioService.getPlaylist();
			if(playbackPlaylist != null) {
				// Playlist.checkConsistency() runs before the identity checks below.
				Playlist.checkConsistency();
				// The comparison is against the field playlist, not the parameter. If the service
				// list is neither that playlist nor the same as loadedPlaylist, the method returns
				// early and the service keeps its list.
				if(!playbackPlaylist.equals(playlist)) {
					if(!playbackPlaylist.isSameAs(loadedPlaylist))
						return;
					int currentTrack = playbackPlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing. Otherwise the item is looked up again, first by identity, then
					// by URL. For example, if the service plays the item with URL u at index 3 and
					// loadedPlaylist has u at index 5, the current index becomes 5.
					if(currentTrack == -1 || !loadedPlaylist.isValidIndex(currentTrack) || !AudioItem.areSame(loadedPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentTrack = loadedPlaylist.indexOf(currentItem);
							if(currentTrack == -1)
								currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1, or one outside loadedPlaylist, leaves loadedPlaylist's current
					// index as it was.
					if(loadedPlaylist.isValidIndex(currentTrack))
						loadedPlaylist.setCurrentIndex(currentTrack);
				}
				// The playlist takes the service's playback state, so rows drawn from it show the
				// right state.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list, held this activity's playlist field, or held a
			// list that isSameAs loadedPlaylist. Only the early return above leaves the service's
			// list in place.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void resetSeekBar() {
		// Looks the seek bar up again if onStop cleared it, so a stop broadcast after restart
		// still resets it.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startTextBlink() {
		if(blinkController != null)
			blinkController.start();
	}

	private void stopTextBlink() {
		// Stopping needs the time view, because the text is forced visible again. Otherwise a stop
		// in the hidden phase would leave it invisible.
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		// Both icons follow the effective modes from the precedence in the two getters, not just
		// the saved preferences.
		updateShuffleIcon(getCurrentShuffleMode());
		updateRepeatIcon(getCurrentRepeatMode());
	}

	/**
	 * Accepts only the three RingtoneManager types. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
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

}
