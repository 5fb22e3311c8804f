/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. If the resource
 * arrays describe a plain playlist, it is built at once. Otherwise Audio236274_PlaylistManager
 * loads or expands it, handing the result over through a static slot and announcing it with a
 * local broadcast that PlaylistManagerReceiver receives. onStart binds both services and registers
 * the receivers, and onStop undoes all of it. Playback state arrives as broadcasts and through a
 * one-second position poll, while shuffle and repeat modes are kept in shared preferences.
 * Context-menu entries set a track as a ringtone (after the write-settings and storage permission
 * steps), share it, show its track info, or manage its cache entry.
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
 * The activity listens to its own transport buttons and to the PlaylistAdapter row callbacks.
 * refreshList passes this same instance to the adapter for both roles, so row taps end up in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio236274 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// Activity

	private static boolean enabledByDefault = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio236274_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String analyticsEventName()
	{
		// Lowercasing "Audio" gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static, so every instance of this activity shares one helper; here it only answers whether
	 * the parent screen can be reached.
	 */
	private static ActivityHelper sHelper = new ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no primary colour was supplied, so the toolbar colour and the controls
		// background keep their current values. The accent colour is still passed on, and
		// applyThemeColors treats -1 there as "read it from the theme".
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	// Broadcast Manager

	private LocalBroadcastManager broadcastManager;
	/**
	 * These three receivers are null whenever they are not registered. onStart registers one only
	 * while it is null, and onStop unregisters it and nulls it, so a start/stop cycle never
	 * registers the same receiver twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handle kept so that onStop can cancel a running reconciliation pass and drop it.
	 */
	private Audio236274.CacheSyncTask cacheSyncTask;

	/**
	 * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
	 * is playing this activity's playlist, so playback started from another screen does not change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.BelvoBex.extra.STATE");
				// valueOf throws if the STATE extra is missing or does not name a PlaybackState
				// constant, so the service must always send a constant's name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
				switch (playbackState) {
				// A new track is loading. The title switches to the service's now-playing text,
				// the pause button shows, any pause blink stops, and the seek bar and clock go
				// back to zero until POSITION_CHANGED broadcasts arrive.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// The title is cleared when playback stops unless it already reads the
					// no-track text. That keeps the placeholder visible and wipes only a stale
					// track name.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the current-time label blinks. The Preparing, Playing and
					// Stopped branches all call stopTimeBlink, so the blink never outlasts the
					// pause.
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so that row indicators follow the service.
				// recyclerView is assigned in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updatePlayerUi sets from getDuration. It is written straight into the bar
					// and formatted for the clock.
					int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the no-track label. While the service is
				// stopped, any other text is blanked unless the title already shows the
				// placeholder, which matches the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's replies. LOADED and EXPANDED adopt the playlist the manager
	 * left in its static slot, NOT_LOADED falls back to expanding from resources, and ERROR can
	 * end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced, because it has to compare the service
				// against the old playlist. It is true when the service has no playlist yet or
				// holds the same playlist as this screen, and only then does the service take the
				// new object below.
				boolean playlistMatches = audioService != null
					&& ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameAs(playlist));
				// Read before the swap so the modes currently in force (the stored preference
				// first) carry over to the newly loaded playlist instead of whatever was saved in
				// the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static slot, not through the intent. A
				// null here means there is nothing to adopt, and the screen stays as it is.
				Playlist newerPlaylist = Audio236274_PlaylistManager.getCurrentPlaylist();
				if (newerPlaylist != null) {
					playlist = newerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateRepeatAndShuffle();
					// Writes the adopted playlist, now carrying the current modes, back to
					// Audio236274_playlist.json through the manager's SAVE action.
					savePlaylist();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						// Every setPlaylist call in this activity is followed by resetting
						// startIndex to 0.
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// updatePlayerUi only refreshes the controls, so if the service is paused on
					// this playlist the time blink is started again to keep showing the pause.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded from the saved file, so the playlist is rebuilt from
				// the resource arrays; that reply comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the LOADED branch, with two differences: there is no save here,
				// because expandPlaylist already asks the manager to save after expanding, and the
				// refresh spinner is hidden.
				boolean playlistMatches = audioService != null
					&& ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newerPlaylist = Audio236274_PlaylistManager.getCurrentPlaylist();
				if (newerPlaylist != null) {
					playlist = newerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateRepeatAndShuffle();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the slot was empty, so the spinner that expandPlaylist started
				// always stops once the expansion reply arrives.
				hideRefreshItem();
			} else if ("com.BelvoBex.Audio236274.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the UI, by stopping the spinner; every other status
					// is left alone.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the items of the playlist
	 * and with the current playback state. It returns a Boolean saying whether any record changed,
	 * and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When cache verification is off, `exists` is always false. Cached entries then
				// lose their flag and DOWNLOADED entries go back to NONE.
				boolean verifyFiles = CachePrefs.isCacheEnabled();
				boolean autoContinue = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// If the service is playing some other playlist, the now-playing reference is
					// AudioItem.empty(), so no item in this playlist matches it.
					AudioItem nowPlaying = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						// Checked once per item so that cancel(true) from onStop ends the loop
						// quickly.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isNowPlaying = item.isSameAs(nowPlaying);
						if (activity.cacheService.containsItem(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// An entry flagged as cached whose file is gone gets its flag cleared.
							// An unflagged DOWNLOADED entry is flagged if its file exists and
							// reset to NONE if not; both outcomes count as a change.
							if (cacheItem.cached) {
								boolean exists = verifyFiles && activity.isCachedFile(cacheItem.fileName);
								if (!exists) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = verifyFiles && activity.isCachedFile(cacheItem.fileName);
								if (exists) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, a QUEUED item is downloaded again, but only
							// if it can be cached and is not a live stream.
							if (autoContinue && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
								if (!playlistIsActive || !isNowPlaying) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Only the item that is now playing on the active playlist goes past this
						// point. Its record mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other state the item is skipped
						// without counting a change.
						if (!playlistIsActive || !isNowPlaying) continue;
						if (activity.audioService.isPlaying()) {
							activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						changed = true;
					}
				} else {
					// Without a bound audio service, only file existence is reconciled and
					// playback marks are left alone.
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (!activity.cacheService.containsItem(url)) continue;
						boolean exists;
						CacheItem cacheItem = activity.cacheService.getCacheItem(url);
						if (cacheItem.cached) {
							exists = verifyFiles && activity.isCachedFile(cacheItem.fileName);
							if (!exists) {
								activity.cacheService.setItemFlag(url, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							exists = verifyFiles && activity.isCachedFile(cacheItem.fileName);
							if (exists) {
								activity.cacheService.setItemFlag(url, true);
							} else {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean. A cancelled task, or one that changed
			// nothing, leaves the list as it is.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Owner whose playlist, services and list are read from both the background thread and the
		 * UI thread. It has to be assigned before execute.
		 */
		Audio236274 activity;
	}

	// Playlist

	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 as soon as both the playlist and
	 * the service are present. Either one clears it once it has acted.
	 */
	private boolean autoPlayPending;

	/**
	 * Builds an empty playlist that carries the asset folder and the current modes, and puts it in
	 * the manager's static slot. It then asks the manager to fill that playlist from the four
	 * resource arrays and save it. The reply comes back as PLAYLIST_EXPANDED, and the refresh
	 * spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.BelvoBex.Audio236274.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio236274_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new  Playlist.PlaylistExpander(this);
		playlistBuilder.folder = "Audio236274/playlist_34";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist newPlaylist = playlistBuilder.build();
		Audio236274_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236274_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236274_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236274_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236274_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236274_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Asks the manager to read Audio236274_playlist.json, passing the maximum age it will accept.
	 * onCreate passes 0 while a track-info dialog is showing or pending and 86400000 (24 hours)
	 * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.BelvoBex.Audio236274.PlaylistManager.action.LOAD", null,
			this, Audio236274_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236274_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent is sent, so the
	 * service writes this exact playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.BelvoBex.Audio236274.PlaylistManager.action.SAVE", null,
			this, Audio236274_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236274_playlist.json");
		Audio236274_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the row index that savePlaylistState stored in this activity's private preferences,
	 * defaulting to 0 (the top).
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, for example on an
	 * empty list. If there is a playlist, it also stores the playlist's playback state and current
	 * index. commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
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
	 * Shows the playlist, either by creating the adapter on first use or by swapping the playlist
	 * into the existing one, then restores the scroll position and handles any pending auto-play.
	 * An AutoPlayTrack extra wins over autoPlayPending. Example: with autoPlayTrack 2 and the
	 * service stopped, track 2 plays and autoPlayTrack goes back to -1. Playback starts only when
	 * the service is stopped, or paused on a different playlist, so it never interrupts active
	 * playback. With nothing pending, the method returns early.
	 */
	private void refreshList()
	{
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio236274));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Uses isSameAs rather than reference equality, so a freshly loaded copy of the same playlist
	 * still counts as the one the service is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both call sites set `playlist` to newPlaylist first. So when the service already holds
		// that exact object, the index search is skipped. When it holds a different playlist
		// altogether, the method returns and the service keeps its own.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the same item in the
					// new list. Otherwise the current item is looked up, first as an item and then
					// by URI. Example: the service is on index 3 playing X, and the reloaded list
					// has X at 5, so the new playlist's current index becomes 5. If the lookup
					// gives -1, isValidIndex fails and the current index is left unchanged.
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new playlist, so that a later
				// savePlaylistState stores the real state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Activity

	private boolean retainedInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean startGettingTrackInfo = false;
		this.setToolbarTitle(R.string.Audio236274_activity_title);
		{
			// The controls layout is inflated into the stub. With NO_ID, the inflated root keeps
			// the id from its own layout instead of taking the stub's id.
			ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
			if (viewStub != null) {
				viewStub.setLayoutResource(R.layout.music_controls);
				viewStub.setInflatedId(ViewStub.NO_ID);
				View view = viewStub.inflate();
				if (view == null) {
					viewStub.setVisibility(View.GONE);
				}
			}
			// The buttons are looked up only if not already cached. Every button that is found
			// sends its clicks to onClick.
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
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// Restores what onSaveInstanceState wrote, using the same keys. A non-null pending item
		// means a track-info fetch was cut short, and startGettingTrackInfo makes the playlist
		// load below use a maximum age of 0.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				startGettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}
			this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		{
			Intent intent = this.getIntent();
			if (intent != null) {
				// -1, the default, means no track is to be played automatically when the playlist
				// is ready.
				this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}
		this.autoPlayPending = false;
		// If the manager is idle, the arrays decide the path. A plain playlist is built
		// synchronously and shown at once. An expandable one turns on the refresh menu item and is
		// loaded from the saved file, with the reply handled by PlaylistManagerReceiver.
		if (!Audio236274_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio236274_track_types, R.array.Audio236274_track_files);
			if (!this.playlistExpandable) {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.folder = "Audio236274/playlist_34";
				Playlist.PlaylistExpander tracksBuilder = playlistBuilder.fromResources(this,
					R.array.Audio236274_track_files,
					R.array.Audio236274_track_titles,
					R.array.Audio236274_track_descriptions,
					R.array.Audio236274_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshList();
			} else {
				this.needRefresh = true;
				this.loadPlaylist((this.showingTrackInfo || startGettingTrackInfo) ?
					0L : 86400000L);
			}
		} else {
			// A manager request is already running, for example across a rotation, so no second
			// one is sent. The flags are recomputed only on a fresh start, because a restored
			// bundle already supplied them. The spinner is shown if an expansion is still in
			// progress.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio236274_track_types, R.array.Audio236274_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio236274_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager)
			this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors read the accent colour from the toolbar theme, since no
		// palette colour exists yet.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (this.shareMenuEnabled) {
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
		// The refresh item is kept only for expandable playlists. startProgress records a
		// showRefreshItem call made before the menu existed, and that call is replayed now that
		// the item can show progress.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgress) {
				showRefreshItem();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload of onCreateOptionsMenu, passing the
		// inflater and false for its final parameter.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing. Otherwise the value
		// from the last capture or restore is saved again.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View form = this.trackInfoView.findViewById(R.id.scrollview);
				if (form != null) {
					this.trackInfoScrollY = form.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Request codes 1, 2 and 3 come from handleStoragePermission and stand for ringtone,
	 * notification and alarm. pendingRequestB holds the track index. Whatever the outcome, the
	 * pending pair is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAudioAsSound(this.pendingRequestB, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAudioAsSound(this.pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAudioAsSound(this.pendingRequestB, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestA = pendingRequestB = -1;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position on every pause so that the next refreshList can restore it.
		savePlaylistState();
		this.retainedInstance = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bindService while a bind is still pending. playTrack sets
		// the same flag when it binds.
		if (!this.serviceBound && !serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
				this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// arrive. The filters list the actions that the matching receiver classes test.
		if (this.audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.BelvoBex.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, audioIntentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
			}
		}
		// Before any service connects, this puts the controls into the no-track state.
		// onServiceConnected calls it again once the service is available.
		this.updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, the manager's last status decides what happens on return:
		// EXPANDED expands again, and SAVED reloads the file, accepting a copy up to 24 hours old.
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Audio236274_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only if the manager is not already saving, so stop cycles don't
		// pile up SAVE requests.
		if (this.playlistExpandable && !Audio236274_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Dropping the cached title view and seek bar makes setTitleText and updatePlayerUi look
		// them up again after the activity restarts.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
		this.stopTimeBlink();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Request 50 is the system write-settings screen opened by
			// requestWriteSettingsPermission. If writing is now allowed and a request is pending,
			// the flow continues with the storage permission step. Otherwise the pending request
			// is dropped.
			if (canWriteSettings()) {
				if ((pendingRequestA != -1) && (pendingRequestB != -1)) {
					this.handleStoragePermission(pendingRequestA, pendingRequestB);
				}
			} else {
				pendingRequestA = pendingRequestB = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Hands this playlist to the service and asks it to play the playlist's current index,
			// or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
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
			// If the service is playing this playlist, the service moves to the other track.
			// Otherwise only the local cursor moves and the list is redrawn, so nothing starts
			// playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// and shows a toast naming the new mode.
			switch (getRepeatMode()) {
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

	/**
	 * Records the pending request (type code and track index), then takes one of three paths. With
	 * permission already granted, the sound is set at once. With a rationale due, a yes/no dialog
	 * comes first. Otherwise the system prompt opens directly, and its answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void handleStoragePermission(int requestCode, final int index)
	{
		this.pendingRequestA = requestCode;
		this.pendingRequestB = index;
		boolean storageAccessGranted = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!storageAccessGranted) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses pendingRequestA as the request code, so the result comes back
							// as 1, 2 or 3 just as on the direct path.
							ActivityCompat.requestPermissions(Audio236274.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestA);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestA = pendingRequestB = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestA = pendingRequestB = -1;
					}
				};
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
					okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			// With permission already granted, codes 1, 2 and 3 map to the ringtone, notification
			// and alarm types. The pending pair is cleared afterwards.
			int ringtoneType = RingtoneManager.TYPE_ALL;
			switch (requestCode) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				this.setAudioAsSound(index, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				this.setAudioAsSound(index, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				this.setAudioAsSound(index, ringtoneType);
				break;
			}
			pendingRequestA = pendingRequestB = -1;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (item.getItemId() == R.id.shuffle_mode_on) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
		case R.id.repeat_mode_off:
			// A repeat choice is applied, and counted as handled, only when a playlist exists.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				if (item.getItemId() == R.id.repeat_mode_single) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				} else if (item.getItemId() == R.id.repeat_mode_all) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					Audio236274.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share: {
			// The share text is built in order of preference. First comes the service's
			// now-playing text, with the URI appended for remote items. Next comes the label of
			// the local playlist's current item. Last, if the text is still empty, comes a label
			// taken from lastSharedId.
			String messageBody = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					messageBody = this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if ((item1 != null) && item1.isRemote()) {
					if (messageBody.length() > 0) {
						messageBody += " ";
					}
					messageBody += item1.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				messageBody = buildTrackLabel(playlist.getCurrentItem());
			}
			if (messageBody.length() == 0) {
				messageBody = getString(R.string.listening_to, LabelFormatter.getLabel(this, lastSharedId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
			startActivity(intent);
			handled = true;
			} break;
		}
		return (handled) ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes, so the menu
		// reflects changes made with the indicator buttons.
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		if (submenu != null) {
			SubMenu sub = submenu.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int subId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		submenu = menu.findItem(R.id.repeat_mode);
		if (submenu != null) {
			SubMenu sub = submenu.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int subId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					subId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					subId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem subItem = sub.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track-info fetch so it cannot post results to this activity after it
		// is destroyed.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	// Views

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * trackInfoView and the trackInfo fields hold the track-info dialog's content. They are kept
	 * in the saved bundle so the dialog can be rebuilt after a configuration change.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is cleared when the fetch finishes, fails or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml: a live stream whose URI equals this value is not fetched again, and
	 * empty info is shown for it straight away.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;

	/**
	 * -1 is passed to LabelFormatter when building the fallback share text.
	 */
	int lastSharedId = -1;

	/**
	 * Mirrors the title label's text, so it is saved in the bundle and can be compared with the
	 * no-track placeholder elsewhere.
	 */
	private String statusText;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Playlist playlist;

	boolean showingTrackInfo;

	/**
	 * The pending ringtone request: a type code (1 ringtone, 2 notification, 3 alarm) and a track
	 * index, both -1 when nothing is pending. They are set before a permission dialog opens and
	 * cleared when its outcome arrives.
	 */
	private int pendingRequestA = -1;
	private int pendingRequestB = -1;

	/**
	 * needRefresh decides whether the refresh item exists. startProgress remembers a spinner
	 * request made before refreshItem was available.
	 */
	private boolean needRefresh;
	private boolean startProgress;
	private MenuItem refreshItem;

	/**
	 * A single Toast is reused, so quick repeated mode changes replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyThemeColors overwrites them.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * A value of -1 means the accent colour is read as the toolbar theme's text colour. If that
	 * theme attribute is missing, the previous accent is kept. The secondary colour starts equal
	 * to the accent and becomes the theme's icon colour when the theme exists. Play, pause,
	 * previous, next, the title and both time labels are tinted with the accent, and the shuffle
	 * and repeat indicators with the secondary colour.
	 */
	private void applyThemeColors(int accentColor)
	{
		int themeRef;
		if (accentColor == -1) {
			themeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		this.secondaryColor = this.accentColor;
		themeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			this.secondaryColor = ThemeUtils.getIconColor(
				ThemeUtils.getThemedContext(this, themeRef), this.accentColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored, so callers can pass null to change a mode without
		// showing a toast.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void showRefreshItem()
	{
		// Expands the refresh item's action view to show progress. If the menu has not been
		// created yet, startProgress is set instead so that onCreateOptionsMenu can do it later.
		this.startProgress = false;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		} else {
			this.startProgress = true;
		}
	}

	private void hideRefreshItem()
	{
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgress = false;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out missing parts, and appends the URI for
	 * remote items. Example: title Song, artist Band, no album or year gives "Song (Band)"; album
	 * Live and artist Band gives "Song (Live, Band)". Without a title the URI is used. The result
	 * is always wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String textToShare = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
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
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				textToShare = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					textToShare = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, textToShare);
	}

	private static boolean isStorageMounted()
	{
		// "mounted" is the value that Environment.MEDIA_MOUNTED stands for.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings()
	{
		// Writing system settings needs a separate grant from Android 6.0 (API 23) on. Earlier
		// versions always allow it.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the pending request, then asks for confirmation. On yes it opens the system screen
	 * that lets this package write settings, using request code 50, and onActivityResult resumes
	 * the flow from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestA = requestCode;
		this.pendingRequestB = index;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.BelvoBex"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestA = pendingRequestB = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestA = pendingRequestB = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			okListener, cancelListener);
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the `which` value.
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.yes, okListener).
			setNegativeButton(android.R.string.no, okListener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each menu item's group id encodes the action and its item id encodes the row position.
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position that onCreateItemContextMenu stored.
		int id = item.getItemId();
		if (id != -1) {
			Intent intent;
			boolean updated = false;
			switch (item.getGroupId()) {
			case 1: { // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						// Setting a sound goes through two permission gates in turn:
						// write-settings first, then external storage. The type code travels
						// through both as the request code.
						handleStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				} break;
			case 2: // Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3: // Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String textToShare = buildTrackLabel(selectedItem);
							if (textToShare.length() == 0) {
								textToShare = this.getString(R.string.listening_to, LabelFormatter.getLabel(this, lastSharedId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6: // Track Info
				if (playlist != null) {
					AudioItem selection = playlist.getItem(id);
					if (selection != null) {
						pendingItem = selection;
						showDialog(3);
					}
				}
				break;
			// Downloads the track and plays it afterwards. A play intent, which carries a
			// PendingIntent that reloads the playlist file, is wrapped in a PendingIntent for the
			// cache service to fire later. Each PendingIntent gets its own IdGenerator request
			// code, so the two do not match each other or earlier ones.
			case 11: // Download and play
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist tempPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, Audio236274.this, AudioService.class);
							playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
							if (tempPlaylist != null) {
								playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", tempPlaylist.id);
							}
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio236274_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
							}
							Intent loadIntent = Audio236274_PlaylistManager.createLoadIntent(
								Audio236274.this, "Audio236274_playlist.json");
							playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio236274.this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(Audio236274.this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
									intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio236274.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12: // Download
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri);
							} else {
								intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // Cancel
				{
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								cacheService.cancelDownload(selectedItem.uri);
							}
						}
					}
				}
				break;
			case 14: // Play (paused)
			case 15: // Play (stopped)
				{
					this.playTrack(id);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case 16: // Pause
				{
					if (audioService != null && playlist != null) {
						boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
						// Pause and Stop act only when this row is the current track of the
						// playlist the service is playing.
						if (playlistMatches && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							this.startService(new Intent(audioService.getPauseAction(),
								null, Audio236274.this, audioService.getClass()));
						}
					}
				}
				break;
			case 17: // Stop
				{
					if (audioService != null && playlist != null) {
						boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
						if (playlistMatches && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							this.startService(new Intent(audioService.getStopAction(),
								null, Audio236274.this, audioService.getClass()));
						}
					}
				}
				break;
			case 18: // Reload
				{
					if (audioService != null && playlist != null) {
						boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
						// Reload sets the playing track back to position 0 and its cached size to
						// 0. For any other track only the cached size is reset. The list is
						// redrawn only if something changed.
						if (playlistMatches && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getItemUri(id), 0);
							}
							updated = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getItemUri(id), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19: // Delete
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteFromCache(selectedItem.uri);
							} else {
								intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			this.trackInfoView = LayoutInflater.from(Audio236274.this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			ProgressDialog loadingDialog = new ProgressDialog(Audio236274.this);
			dialog = loadingDialog;
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch, and removeDialog makes the next
			// showDialog(3) create a fresh dialog.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default: {
			dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// Each optional section (artist, album, year, trackInfoShoutcast, description) is shown
		// with its heading and divider only when its text is non-empty, and hidden completely
		// otherwise.
		case 2: {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
					}
					View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
								this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out; before
								// layout there is nothing to scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			} break;
		// Every showing of the progress dialog starts a fetch for the pending item. Live streams
		// use StreamInfoTask2 unless their URI equals lastBadHtml. Asset tracks use AssetInfoTask,
		// and other tracks use StreamInfoTask. Results come back through showTrackInfo.
		case 3: {
			final AudioItem trackItem = this.pendingItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingItem = trackItem;
						StreamInfoTask2.Listener loader = new Audio236274TrackInfoDownloadListener(this, trackItem);
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(loader);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = trackItem;
					TrackInfoCallback loader = new Audio236274TrackInfoLoadedCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(loader);
						infoTask = assetInfoTask;
						try {
							String fromUri = trackItem.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// Audio236274/playlist_34 and URI track.mp3 open
							// Audio236274/playlist_34/track.mp3.
							String assetsFolder = (playlist != null) ? playlist.folder : "Audio236274/playlist_34";
							if ((assetsFolder != null) && !"".equals(assetsFolder)) {
								fromUri = assetsFolder + "/" + fromUri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio236274EmptyTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(loader);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio236274UnableToGetTrackInfoRunnable(this));
				}
			}
			} break;
		}
	}

	private boolean isNewHtml(String url)
	{
		// False for a null URL, or for the URL remembered as lastBadHtml.
		return (url != null) && !url.equals(this.lastBadHtml);
	}

	private boolean isCachedFile(String fileName)
	{
		// A name counts as cached only while the cache service is bound, the name is non-empty,
		// and the file at the path that service gives for it exists.
		return (cacheService != null)
			&& (fileName != null)
			&& (fileName.length() > 0)
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void updateRepeatAndShuffle()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopTimeBlink()
	{
		// Leaves the time label visible, because the blink may have stopped in its hidden phase.
		if (this.timeBlinker != null) {
			if (this.currentTimeView != null) {
				this.timeBlinker.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetSeekBar()
	{
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows. The buttons are looked up lazily, in case onCreate did not find them.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		// If there is no telephony manager the device is treated as having telephony. Only
		// PHONE_TYPE_NONE counts as lacking it.
		return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Music Service

	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * The track index from the AutoPlayTrack extra, or -1 when there is none. It is cleared once
	 * the track has been played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBound is set on connection and cleared on unbind or disconnect. serviceBinding marks
	 * a bindService call that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean cacheBound;
	private TrackInfoLoader pendingTrackInfo;

	/**
	 * Switches for the context-menu entries and the share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flips on every blink tick, so the label alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service that is read here. The null checks
			// below cover an empty reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if ((audioService != null)
				&& isPlayingThisPlaylist()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			// If the service has no playlist, or an empty one, it takes this one without
			// auto-play. If it already holds the same playlist, the activity adopts the service's
			// object and shows it, so both sides share one instance.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending auto-play that refreshList could not handle before the service connected
				// is done here. An explicit track index wins over track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(Audio236274.this.getShuffleMode());
			updateRepeatIndicator(Audio236274.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the cache service's working file, then merges this activity's own cache
			// records into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoadAndMerge("Audio236274_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTrackInfo = null;
		}
	};

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that ringtones are set only with
	 * telephony. The item, its folder and the type are then sent to SetRingtoneService. Each
	 * failed check shows its own toast.
	 */
	private void setAudioAsSound(final int index, final int soundType)
	{
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else {
						boolean telephony = hasTelephony();
						if (telephony || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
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
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		String soundTypeLabel;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return soundTypeLabel;
	}

	// TrackInfoStuff

	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// Clears the fetch state at once, but posts the UI work to the handler, so callers from
		// the loaders' callbacks need not be on the main thread.
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			final AudioItem theItem = item;
			final TrackInfo2 theTrackInfo = trackInfo;
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// TrackInfo2.empty() is compared by reference as a sentinel. Real info adds
					// the song title under the item title and builds the stream status text one
					// line per metric, joined with the system line separator.
					if (theTrackInfo != null && theTrackInfo != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						String description = theTrackInfo.getSongTitle();
						boolean hasDescription = (description.length() > 0);
						trackInfoTitle = hasDescription ?
							theItem.title + newLine + newLine + theTrackInfo.getSongTitle()
							: theItem.title;
						trackInfoShoutcast =
							getString((theTrackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, theTrackInfo.currentListeners, theTrackInfo.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, theTrackInfo.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, theTrackInfo.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, theTrackInfo.bitrate)
						;
					} else {
						trackInfoTitle = theItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so the dialog shows only
					// title, stream status and the item's own description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = theItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog was removed first, so only the info dialog is on screen,
					// and onPrepareDialog fills it from the fields just set.
					Audio236274.this.showDialog(2);
					isNewHtml(theItem.uri);
				}
			});
		}
	}

	private void playTrack(int trackIndex)
	{
		// Sets the local current index, then takes the item from the adapter. A null item, for
		// example from an index out of range, stops here before the service is touched.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio236274.this,
				audioService.getClass());
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
			// The play intent carries the track index. If the service has not been bound yet, the
			// same intent is used to bind it, and the UI refresh then comes from
			// onServiceConnected.
			startService(intent);
			// Forces setTitleText and updatePlayerUi to look the title view up again.
			this.titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(intent, this.serviceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call, because onStop discards the cached
		// reference.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// When no service exists or it plays another playlist, the controls go to the no-track
			// state and the list is redrawn.
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTitleText(getString(R.string.no_track));
				this.stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title view or status is
					// cached yet, or the title shows the placeholder. Other text, such as an error
					// message, stays.
					if (titleView == null
						|| (statusText == null)
						|| statusText.equals(getString(R.string.no_track))) {
						this.setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 is treated as unknown and shown as 0:00; the same applies
					// to duration.
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second poll, which keeps rescheduling itself while
						// playback continues.
						this.seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
						// Only drags by the user seek, and only on this playlist. Programmatic
						// progress updates come back with fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color = this.secondaryColor;
			// SHUFFLE is tinted with the accent colour and SEQUENTIAL with the secondary colour.
			// Any other value restores the default icon and tint and returns early.
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			case SHUFFLE:
				color = this.accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = this.secondaryColor;
			// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the
			// accent tint, while OFF and unknown values use the secondary tint.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = this.accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Preference takes precedence
		Playlist.ShuffleMode prefsShuffleMode = this.loadShufflePref();
		// loadShufflePref returns a mode whenever the preferences file is available, with
		// SEQUENTIAL as the default. So the playlist and service fallbacks apply only when
		// getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = (prefsShuffleMode != null) ?
			prefsShuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
		if (prefsShuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Choosing SHUFFLE reorders the local playlist at once.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order does not already match
				// the local playlist's, so an identical order is not shuffled a second time.
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the named preferences file, not in the
				// activity-private file that holds the scroll position.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Preference takes precedence
		Playlist.RepeatMode prefsRepeatMode = this.loadRepeatPref();
		// As with shuffle, the stored preference defaults to OFF, so the playlist and service
		// values are used only without a preferences file.
		Playlist.RepeatMode repeatMode = (prefsRepeatMode != null) ?
			prefsRepeatMode : Playlist.RepeatMode.OFF;
		if (prefsRepeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
		}
		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service and the local playlist both get the new mode, so it applies whichever of
		// them drives the next track change.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setTitleText(String title)
	{
		// statusText is updated even when the view is missing, so the saved state and the
		// placeholder checks still see the latest title.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named, app-private preferences file holding the shuffle and repeat modes.
		return getSharedPreferences(
			"com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a constant of the enum.
		return (prefs != null) ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the position about once a second while the service plays. It stops
			// rescheduling itself once playback stops or no seek bar is cached.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time label and flips the flag, so consecutive ticks
			// alternate between visible and hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
}
