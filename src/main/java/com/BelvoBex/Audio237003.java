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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio237003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Background pass that brings the cache service's per-item flags and states in line with the
	 * playlist and the player. It returns TRUE when any item changed, so the list gets redrawn.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio237003 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object obj[]) {
			// Both the playlist and the cache service are required. Without them nothing is
			// touched and the result is FALSE.
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if(currentPlaylist != null && activity.cacheService != null) {
				boolean flag = CachePrefs.isCacheEnabled();
				boolean flag1 = CachePrefs.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					// Items are marked PLAYING, STREAMING or PAUSED only when this activity's
					// playlist is the one the service plays. Otherwise an empty item is used,
					// which matches no row.
					boolean flag2 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioitem;
					if(flag2) {
						audioitem = activity.audioService.getCurrentItem();
					} else {
						audioitem = AudioItem.empty();
					}
					int i = activity.playlist.size();
					// Cancellation is checked once per item, so a cancelled task stops partway and
					// may leave later items unsynced.
					for(int j = 0; j < i; j++) {
						if(isCancelled()) {
							break;
						}
						AudioItem audioitem1 = activity.playlist.getItem(j);
						if(audioitem1 != null) {
							String s = audioitem1.uri;
							boolean flag4 = audioitem1.isSameAs(audioitem);
							if(activity.cacheService.containsItem(s)) {
								CacheItem cacheitem = activity.cacheService.getCacheItem(s);
								// A pinned item stays pinned only while keep-cached is on and its
								// file still exists on disk. Otherwise the pin is cleared.
								if(cacheitem.cached) {
									if(!(flag && activity.isCachedFileAvailable(cacheitem.fileName))) {
										activity.cacheService.setItemFlag(s, false);
										result = true;
									}
								} else
								if(cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									if(flag && activity.isCachedFileAvailable(cacheitem.fileName))
									activity.cacheService.setItemFlag(s, true);
									else
									activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
									result = true;
								}
								// The state is read from the CacheItem fetched before the updates
								// above, so it may lag those updates within this same pass.
								CacheItem.CacheState cachestate = cacheitem.state;
								// Queued items start downloading only when download-queued is
								// enabled, and only for playable, non-live items.
								if(flag1 && cachestate == CacheItem.CacheState.QUEUED) {
									if(audioitem1.isCacheable() && !audioitem1.type.isLiveStream())
									activity.cacheService.download(audioitem1.uri);
								} else
								if(cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any row other than the
									// service's current track is reset to STOPPED.
									if(!flag2 || !flag4) {
										activity.cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track gets its live state whether or not the cache
							// service already knew its URL.
							if(flag2 && flag4) {
								if(activity.audioService.isPlaying()) {
									AudioCacheService audiocacheservice;
									CacheItem.CacheState cachestate1;
									if(activity.audioService.isStreaming()) {
										audiocacheservice = activity.cacheService;
										cachestate1 = CacheItem.CacheState.STREAMING;
									} else {
										audiocacheservice = activity.cacheService;
										cachestate1 = CacheItem.CacheState.PLAYING;
									}
									audiocacheservice.setItemStatus(s, cachestate1);
									result = true;
								} else
								if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}

				} else {
					int k = activity.playlist.size();
					for(int l = 0; l < k && !isCancelled(); l++) {
						AudioItem audioitem2 = activity.playlist.getItem(l);
						if(audioitem2 != null) {
							String s1 = audioitem2.uri;
							if(activity.cacheService.containsItem(s1)) {
								CacheItem cacheitem1 = activity.cacheService.getCacheItem(s1);
								if(cacheitem1.cached) {
									if(flag && activity.isCachedFileAvailable(cacheitem1.fileName))
									continue;
									activity.cacheService.setItemFlag(s1, false);
								} else {
									if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
									continue;
									if(flag && activity.isCachedFileAvailable(cacheitem1.fileName))
									activity.cacheService.setItemFlag(s1, true);
									else
									activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}

				}
			} else
			if(activity.playlist != null) {
				AudioCacheService audiocacheservice = activity.cacheService;
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// A result that arrives after cancel is dropped, so a stopped activity's list is never
			// redrawn.
			if(isCancelled())
			return;
			if(((Boolean)obj).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}
		}

		CacheUpdateTask() {}
	}

	/**
	 * Reacts to playlist manager broadcasts. Loaded and expanded playlists replace the shown one,
	 * keeping the user's repeat and shuffle modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
				boolean flag1;
				Playlist.RepeatMode repeatmode;
				Playlist.ShuffleMode shufflemode;
				// The service takes the new list only if it has none yet or is already on this
				// playlist. Another screen's playback is not replaced.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				flag1 = true;
				else
				flag1 = false;
				// Modes are read before the playlist field is replaced, because the fallbacks in
				// getCurrentRepeatMode and getCurrentShuffleMode read that field.
				repeatmode = getCurrentRepeatMode();
				shufflemode = getCurrentShuffleMode();
				Playlist playlist1 = Audio237003_PlaylistManager.getCurrentPlaylist();
				if(playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// A freshly loaded list is written back through the manager. The expanded
					// branch below does not save, because the expand request itself asks for
					// SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if(flag1)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					startTextBlink();
				}
			} else
			if("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
				// A failed load falls back to building the playlist again from resources.
				expandPlaylist();
			} else
			if("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
				boolean flag3;
				Playlist.RepeatMode repeatmode1;
				Playlist.ShuffleMode shufflemode1;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				flag3 = true;
				else
				flag3 = false;
				repeatmode1 = getCurrentRepeatMode();
				shufflemode1 = getCurrentShuffleMode();
				Playlist playlist2 = Audio237003_PlaylistManager.getCurrentPlaylist();
				if(playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if(flag3)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenuItem();
			} else
			if(!"com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.BelvoBex.Audio237003.PlaylistManager.broadcast.ERROR".equals(s)) {
				String s1 = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if(s1 != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					switch(PlaylistStatus.valueOf(s1)) {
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
			String s = intent.getAction();
			if(!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"com.BelvoBex.SetRingtoneService.ERROR".equals(s);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates playback controls from service broadcasts. Everything is ignored while the service
	 * is playing a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();

			if(!isCurrentPlaylistPlaying()) {

			} else
			if("com.BelvoBex.broadcast.STATE_CHANGED".equals(s)) {
				String s1 = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state extra.
				switch(AudioService.PlaybackState.valueOf(s1)) {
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
					// The title is blanked on stop unless it currently shows the no-track text.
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
				// Redraws every row so the playing or paused marker moves with the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				adapter.notifyDataSetChanged();
			} else
			if("com.BelvoBex.broadcast.POSITION_CHANGED".equals(s)) {
				if(seekBar != null) {
					int i = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				}
			} else
			if("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String s3 = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track label. While stopped, any text other than the
				// label is replaced by "".
				if(s3 == null || s3.length() == 0)
				{
					s3 = getString(R.string.no_track);
				} else
				if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				s3 = "";
				setTrackTitle(s3);
			} else
			if(!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(s) && "com.BelvoBex.broadcast.ERROR".equals(s))
			{
				String s1 = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				if(s1 != null)
				setTrackTitle(s1);
			}
		}

	}

	/**
	 * Builds the share text as "title (artist, album, year) url", leaving out empty parts. For
	 * example, title T with artist A and year Y gives "T (A, Y) url". Without a title only the URL
	 * is used, or an empty string when there is no URL. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioitem) {
		String s = "";
		if(audioitem != null) {
			String s1 = audioitem.title;
			if(s1 != null && s1.length() > 0) {
				String s2 = audioitem.artist;
				String s3 = audioitem.album;
				String s4 = audioitem.year;
				boolean flag = false;
				if(s2 != null) {
					flag = false;
					if(s2.length() > 0)
					flag = true;
				}
				boolean flag1 = false;
				if(s3 != null) {
					flag1 = false;
					if(s3.length() > 0)
					flag1 = true;
				}
				boolean flag2 = false;
				if(s4 != null) {
					flag2 = false;
					if(s4.length() > 0)
					flag2 = true;
				}
				if(flag || flag1 || flag2) {
					s1 = s1 + " (";
					if(flag) {
						s1 = s1 + s2;
						if(flag1) {
							s1 = s1 + ", " + s3;
						}
						if(flag2)
						s1 = s1 + ", " + s4;
					} else
					if(flag1) {
						s1 = s1 + s3;
						if(flag2)
						s1 = s1 + ", " + s4;
					} else
					if(flag2)
					s1 = s1 + s4;
					s1 = s1 + ")";
				}
				s = s1;
				if(audioitem.isRemote()) {
					if(s.length() > 0)
					s = s + " ";
					s = s + audioitem.uri;
				}
			} else
			{
				String s5 = audioitem.uri;
				s = "";
				if(s5 != null) {
					s = "";
					if(s5.length() > 0)
					s = audioitem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] {
			s
		});
	}

	private boolean canWriteSettings() {
		// On API 23 and up, writing system settings needs the separate WRITE_SETTINGS grant. Lower
		// levels always return true.
		while(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this))
		return false;
		return true;
	}

	/**
	 * A saved preference wins. The playlist and then the service are used only when no preferences
	 * object exists, and OFF is the last fallback.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode() {
		Playlist.RepeatMode repeatmode = getSavedRepeatMode();
		if(repeatmode == null)
		{
			if(playlist != null)
			{
				repeatmode = playlist.repeatMode;
			} else
			if(audioService != null)
			{
				repeatmode = audioService.getRepeatMode();
			} else
			{
				repeatmode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	private Playlist.ShuffleMode getCurrentShuffleMode() {
				Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
				if(shufflemode == null)
				{
					if(playlist != null)
					{
						shufflemode = playlist.shuffleMode;
					} else
					if(audioService != null)
					{
						shufflemode = audioService.getShuffleMode();
					} else
					{
						shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
					}
				}

		return shufflemode;
	}

	/**
	 * Returns null only when there is no preferences object. With preferences present, the default
	 * is OFF. valueOf throws if the stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatmode;
		SharedPreferences sharedpreferences = getAppPreferences();
		if(sharedpreferences != null)
		{
			repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatmode = null;
		}
		return repeatmode;
	}

	/**
	 * Same rule as the repeat mode: the default is SEQUENTIAL and null means there are no
	 * preferences.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shufflemode;
		SharedPreferences sharedpreferences = getAppPreferences();
		if(sharedpreferences != null)
		{
			shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shufflemode = null;
		}
		return shufflemode;
	}

	/**
	 * Clearing the flag stops onCreateOptionsMenu from restarting the progress state later.
	 */
	private void hideRefreshMenuItem() {
		if(refreshMenuItem != null)
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml. Nothing shown here assigns
	 * lastBadHtml apart from the restore in onCreate.
	 */
	private boolean hasNewErrorHtml(String s) {
		boolean flag;
		if(s != null && !s.equals(lastBadHtml))
		flag = true;
		else
		flag = false;
		return flag;
	}

	private boolean isCurrentPlaylistPlaying() {
		boolean flag;
		if(audioService != null && playlist != null)
		flag = playlist.isSameAs(audioService.getPlaylist());
		else
		flag = false;
		return flag;
	}

	private static boolean isExternalStorageMounted() {
		boolean flag = "mounted".equals(Environment.getExternalStorageState());
		return flag;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The argument is passed as
	 * the maximum age in milliseconds. Callers pass 0 when track info is being shown or restored.
	 */
	private void loadPlaylistFile(long l) {
		Intent intent = new Intent("com.BelvoBex.Audio237003.PlaylistManager.action.LOAD", null, this, com.BelvoBex.Audio237003_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237003_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * The seek bar is looked up again on every call, because onStop drops the reference.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
					int i = audioService.getPosition();
					String s2;
					// A position or duration of -1 means unknown and is shown as 0:00.
					if(i != -1) {
						seekBar.setProgress(i);
						s2 = TimeFormatter.format(i);
					} else {
						seekBar.setProgress(0);
						s2 = "0:00";
					}
					setCurrentTimeText(s2);
					int j = audioService.getDuration();
					String s3;
					if(j != -1)
					s3 = TimeFormatter.format(j);
					else
					s3 = "0:00";
					setTotalTimeText(s3);
					// Position polling restarts only while playing. progressUpdater reschedules
					// itself every 1000 ms until playback stops.
					if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekbar, int k, boolean flag) {
						// Only user drags seek. Programmatic setProgress calls from position
						// updates pass false and are ignored.
						if(flag && audioService != null) {
							if(isCurrentPlaylistPlaying())
							audioService.seekTo(k);
							setCurrentTimeText(TimeFormatter.format(k));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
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
				// When this playlist is not the one playing, every row is redrawn to clear stale
				// play markers.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Remembers the ringtone type and track so they can be resumed in onActivityResult after the
	 * settings screen returns with request code 50.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingPermissionType = i;
		pendingTrackIndex = j;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int k) {
				switch(k) {
				// -1 is the positive button and -2 the negative. Any answer other than positive,
				// and a cancel, clear the pending request.
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse((new StringBuilder("package:")).append("com.BelvoBex").toString()));
					startActivityForResult(intent, 50);
					break;
				case -2:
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
			public final void onCancel(DialogInterface dialoginterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		}
		);
	}

	private void restoreListPosition() {
		SharedPreferences sharedpreferences = getPreferences(0);
		if(sharedpreferences != null)
		{
			int i = sharedpreferences.getInt("listIndex", 0);
			if(layoutManager != null)
			layoutManager.scrollToPosition(i);
		}
	}

	/**
	 * The first fully visible row is saved, or 0 when none is fully visible. It is restored by
	 * restoreListPosition. The player state and current track are also written to this activity's
	 * own preferences.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(i == -1)
			i = 0;
			SharedPreferences sharedpreferences = getPreferences(0);
			if(sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", i);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent starts,
	 * so the service saves this exact list.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.BelvoBex.Audio237003.PlaylistManager.action.SAVE", null, this, com.BelvoBex.Audio237003_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237003_playlist.json");
		com.BelvoBex.Audio237003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(String s) {
		if(currentTimeView == null)
		currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		currentTimeView.setText(s);
	}

	/**
	 * The mode is applied to the service and the playlist and persisted under REPEAT_MODE, which
	 * getSavedRepeatMode reads. An empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
		if(audioService != null)
		audioService.setRepeatMode(repeatmode);
		if(playlist != null)
		playlist.repeatMode = repeatmode;
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getAppPreferences();
		if(sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if(s != null && s.length() > 0)
		showToast(s);
	}

	/**
	 * Permission request codes 1, 2 and 3 match the menu groups. The ringtone service type passed
	 * for them is 1, 2 and 4. Code 3 maps to 4, which getRingtoneTypeName treats as the alarm
	 * sound.
	 */
	private void setRingtoneWithPermission(int i, int j) {
		pendingPermissionType = i;
		pendingTrackIndex = j;
		// Without storage permission the request continues in onRequestPermissionsResult using
		// pendingTrackIndex.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int k) {
					switch(k) {
					case -1:
						ActivityCompat.requestPermissions(Audio237003.this, new String[] {
							"android.permission.WRITE_EXTERNAL_STORAGE"
						}, pendingPermissionType);
						break;
					case -2:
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
				public final void onCancel(DialogInterface dialoginterface) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}

			}
			);
			else
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, i);
		} else {
			switch(i) {
			case 1:
				startSetRingtoneService(j, 1);
				break;
			case 2:
				startSetRingtoneService(j, 2);
				break;
			case 3:
				startSetRingtoneService(j, 4);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only switching to SHUFFLE reshuffles. Switching back to SEQUENTIAL just changes the mode
	 * field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
		if(playlist != null) {
			playlist.shuffleMode = shufflemode;
			if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
			playlist.shuffle();
		}
		Playlist playlist1;
		if(audioService != null)
		playlist1 = audioService.getPlaylist();
		else
		playlist1 = null;
		if(playlist1 != null) {
			playlist1.shuffleMode = shufflemode;
			if(shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				boolean flag;
				// When the service list matches the local one, it is not shuffled a second time.
				// Skipping this check would give it a different order from the list on screen.
				if(playlist != null)
				flag = playlist1.hasSameOrder(playlist);
				else
				flag = false;
				if(!flag)
				playlist1.shuffle();
			}
		}
		updateShuffleIcon(shufflemode);
		SharedPreferences sharedpreferences = getAppPreferences();
		if(sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null) {
				// Stored under PLAYLIST_MODE, which getSavedShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if(s != null && s.length() > 0)
		showToast(s);
	}

	private void setTotalTimeText(String s) {
		if(totalTimeView == null)
		totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		totalTimeView.setText(s);
	}

	private void setTrackTitle(String s) {
		statusText = s;
		if(trackTitleView == null)
		trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
		trackTitleView.setText(s);
	}

	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.yes, onclicklistener).setNegativeButton(android.R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and replayed in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem() {
		boolean flag;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			flag = false;
		} else {
			flag = true;
		}
		startProgressWhenReady = flag;
	}

	private void showToast(String s) {
		if(s != null && s.length() > 0) {
			if(toast == null)
			toast = Toast.makeText(this, "", 0);
			if(toast != null) {
				toast.setText(s);
				toast.show();
				return;
			}
		}
	}

	/**
	 * Fills the track-info fields from stream metadata. Artist, album and year are always cleared
	 * here, so those sections are hidden in the dialog.
	 */
	private void fillTrackInfo(AudioItem audioitem, TrackInfo2 trackinfo2) {
		String s1;
		// The empty TrackInfo2 sentinel is compared by reference, like null, and produces only the
		// title and description.
		if(trackinfo2 != null && trackinfo2 != TrackInfo2.empty()) {
			String s = System.getProperty("line.separator");
			if(trackinfo2.getSongTitle().length() > 0)
			trackInfoTitle = audioitem.title + s + s + trackinfo2.getSongTitle();
			else
			trackInfoTitle = audioitem.title;
			s1 = getString(trackinfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s + getString(R.string.metadata_current_listeners, new Object[] {
				Integer.valueOf(trackinfo2.currentListeners), Integer.valueOf(trackinfo2.uniqueListeners)
			}) + s + getString(R.string.metadata_peak_listeners, new Object[] {
				Integer.valueOf(trackinfo2.peakListeners)
			}) + s + getString(R.string.metadata_max_listeners, new Object[] {
				Integer.valueOf(trackinfo2.maxListeners)
			}) + s + getString(R.string.metadata_bitrate, new Object[] {
				Integer.valueOf(trackinfo2.bitrate)
			});
		} else {
			trackInfoTitle = audioitem.title;
			s1 = "";
		}
		trackInfoShoutcast = s1;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	/**
	 * Runs when a metadata task finishes. The task references are cleared first, and the dialog
	 * swap is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem audioitem, final TrackInfo2 trackinfo2) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown. The scroll position resets to the top.
					removeDialog(3);
					fillTrackInfo(audioitem, trackinfo2);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorHtml(audioitem.uri);
				}

			});
		}
	}

	/**
	 * Ringtone type j is 1, 2 or 4. Any other value throws in getRingtoneTypeName when a toast
	 * needs the type name.
	 */
	private void startSetRingtoneService(int i, int j) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem audioitem;
				if(playlist.isValidIndex(i))
				audioitem = playlist.getItem(i);
				else
				audioitem = null;
				if(audioitem != null) {
					if(audioitem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
							getRingtoneTypeName(j)
						}), 1).show();
						return;
					}
					// Only the phone ringtone type (1) needs telephony. Notification and alarm
					// sounds are allowed on devices without a phone.
					if(!supportsRingtones() && j == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					Intent intent = new Intent(this, com.BelvoBex.SetRingtoneService.class);
					intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", audioitem);
					intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", j);
					startService(intent);
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
				getRingtoneTypeName(j)
			}), 1).show();
		}
	}

	/**
	 * Phone type 0 means no telephony radio. A missing TelephonyManager is treated as supported.
	 */
	private boolean supportsRingtones() {
		boolean flag = false;
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
		if(telephonymanager == null || telephonymanager.getPhoneType() != 0)
		flag = true;
		return flag;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
		ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageview != null)
		switch(repeatmode) {
		case OFF:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imagebutton != null)
		switch(shufflemode) {
		case SEQUENTIAL:
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private static boolean enabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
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
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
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
	int themeColor = -1;
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten in applyThemeColor, which onCreate calls.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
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
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTextBlink();
			if(playlist != null && audioService != null) {
				Playlist playlist1 = audioService.getPlaylist();
				// A service playlist that is non-null and non-empty means playback state already
				// lives in the service. That list is adopted only when it is the same playlist;
				// otherwise the service keeps its own list.
				if(playlist1 != null && playlist1.size() != 0) {
					// the service already has a loaded playlist
					if(playlist.isSameAs(playlist1)) {
						// save the currently active playlist
						playlist = playlist1;
						// make sure the playlist doesn't auto-play
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// refresh the currently displayed playlist
						// from the active playlist in the audio service
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(playlist1);
					}
				} else {
					// the service does not have a loaded playlist
					// assign our loaded playlist to the service
					audioService.setPlaylist(playlist);
					// make sure the playlist doesn't auto-play
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track index from the launch intent wins over the generic pending auto-play
				// request, which starts at index 0. Both are cleared here so a later reconnect
				// does not play again.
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
		public final void onServiceDisconnected(ComponentName componentname) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoadAndMerge("Audio237003_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheServiceBound = false;
			pendingLoader = null;
		}

	};
	/**
	 * Toggles the current-time text between VISIBLE (0) and INVISIBLE (4) on each tick, to signal
	 * pause.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if(currentTimeView != null) {
				int i;
				if(blinkOn)
					i = 0;
				else
					i = 4;
				currentTimeView.setVisibility(i);
				blinkOn = !blinkOn;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int i = audioService.getPosition();
					if(i != -1) {
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					} else {
						// Here the position is -1, and that value is passed to setProgress.
						seekBar.setProgress(i);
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
		if(view == null)
			return;
		int i = view.getId();
		// Play hands this playlist to the service and starts at the playlist's current index, or 0
		// when there is no playlist.
		if(i == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int j;
				if(playlist != null)
					j = playlist.getCurrentIndex();
				else
					j = 0;
				intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", j);
				intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(i == R.id.pause) {
			if(audioService != null) {
				Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent1);
			}
		} else if(i == R.id.stop) {
			if(audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
		} else if(i == R.id.prev) {
			// Prev and next go through the service only when it plays this playlist. Otherwise
			// they only move the local selection.
			if(isCurrentPlaylistPlaying()) {
				Intent intent3 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent3);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if(i == R.id.next) {
			if(isCurrentPlaylistPlaying()) {
				Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent4);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
				if(adapter1 != null)
					adapter1.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if(i == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shufflemode = getCurrentShuffleMode();
			if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if(i == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
	public boolean onContextItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		// The item id carries the playlist index. Group ids 1 to 4 are added in
		// onCreateItemContextMenu. Groups 11 to 19 are handled here but not added there.
		if(i != -1) {
			switch(menuitem.getGroupId()) {
			default:
				return super.onContextItemSelected(menuitem);
			case 6:
				if(playlist != null) {
					AudioItem audioitem2 = playlist.getItem(i);
					if(audioitem2 != null) {
						trackInfoItem = audioitem2;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Without the write-settings grant, the permission request is routed through the
				// settings screen first.
				if(ringtoneMenuEnabled) {
					if(canWriteSettings())
						setRingtoneWithPermission(1, i);
					else
						requestWriteSettingsPermission(1, i);
				}
				break;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings())
						setRingtoneWithPermission(2, i);
					else
						requestWriteSettingsPermission(2, i);
				}
				break;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings())
						setRingtoneWithPermission(3, i);
					else
						requestWriteSettingsPermission(3, i);
				}
				break;
			case 4:
				if(shareMenuEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null) {
							String s = buildNowPlayingText(audioitem);
							if(s.length() == 0)
								s = getString(R.string.listening_to, new Object[] {
										LabelFormatter.getLabel(this, themeColor)
								});
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if(intent != null)
					startActivity(intent);
				}
				break;
			case 11:
				if(playlist != null) {
					AudioItem audioitem = playlist.getItem(i);
					if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent and given to the cache
						// download, so playback starts once the download finishes. Each
						// PendingIntent gets its own id from IdGenerator, so earlier ones are not
						// reused.
						int k = IdGenerator.next();
						Playlist playlist1 = playlist;
						String s5 = audioitem.title;
						Intent intent2 = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
						intent2.putExtra("com.BelvoBex.extra.TRACK_INDEX", i);
						intent2.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
						if(playlist1 != null)
							intent2.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist1.id);
						intent2.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", com.BelvoBex.Audio237003_PlaylistManager.getPrefix());
						if(s5 != null && !s5.isEmpty())
							intent2.putExtra("com.BelvoBex.extra.TITLE", s5);
						Intent intent3 = com.BelvoBex.Audio237003_PlaylistManager.createLoadIntent(this, "Audio237003_playlist.json");
						intent2.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent3, 0));
						PendingIntent pendingintent3 = PendingIntent.getService(this, k, intent2, 0);
						if(pendingintent3 != null) {
							if(cacheService != null) {
								cacheService.startDownload(audioitem.uri, false, true, pendingintent3);
							} else {
								Intent intent4 = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent4.putExtra("com.BelvoBex.extra.FROM_URI", audioitem.uri);
								intent4.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
								intent4.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingintent3);
								startService(intent4);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem audioitem1 = playlist.getItem(i);
					if(audioitem1 != null && audioitem1.isCacheable() && !audioitem1.type.isLiveStream()) {
						Intent intent1;
						if(cacheService != null)
						{
							cacheService.download(audioitem1.uri);
						} else
						{
							intent1 = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.BelvoBex.extra.FROM_URI", audioitem1.uri);
							intent1.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
							startService(intent1);
						}
					}
				}
				break;
			case 13:
				if(playlist != null && cacheService != null) {
					AudioItem audioitem3 = playlist.getItem(i);
					if(audioitem3 != null)
					cacheService.cancelDownload(audioitem3.uri);
				}
				break;
			case 14:
			case 15:
				playTrackAt(i);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the row is the service's current track in this
				// playlist.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent5 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent5);
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent6 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent6);
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed = false;
					// Restarting the current track seeks to 0 and resets the item's cached size.
					// For other rows only the size is reset.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
						cacheService.setItemSize(playlist.getItemUri(i), 0);
						changed = true;
					} else
					if(cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(i), 0);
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
					AudioItem audioitem4 = playlist.getItem(i);
					if(audioitem4 != null)
					{
						if(cacheService != null) {
							cacheService.deleteFromCache(audioitem4.uri);
						} else
						{
							Intent intent7 = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent7.putExtra("com.BelvoBex.extra.FROM_URI", audioitem4.uri);
							startService(intent7);
						}
					}
				}
				break;
			}
		} else {
			return super.onContextItemSelected(menuitem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		boolean flag = false;
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio237003_activity_title);
		// The controls stub is inflated into the music_controls layout. It is hidden when
		// inflation returns null.
		ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
		if(viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(-1);
			if(viewstub.inflate() == null)
				viewstub.setVisibility(8);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
		if(imagebutton != null)
			imagebutton.setOnClickListener(this);
		ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
		if(imagebutton1 != null)
			imagebutton1.setOnClickListener(this);
		ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imagebutton2 != null)
			imagebutton2.setOnClickListener(this);
		ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imagebutton3 != null)
			imagebutton3.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(themeColor == -1)
			themeColor = LabelFormatter.getDefaultLabelId(this);
		// Restores the track-info state. A restored pending item forces a playlist reload with
		// maximum age 0.
		if(bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			AudioItem audioitem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			trackInfoItem = audioitem;
			if(audioitem != null)
				flag = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is already loading or expanding, no new request is sent. The result
		// arrives through PlaylistManagerReceiver once it is registered in onStart.
		if(!com.BelvoBex.Audio237003_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio237003_track_types, R.array.Audio237003_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long l;
				if(showingTrackInfo || flag)
					l = 0L;
				else
					l = 0x5265c00L;
				loadPlaylistFile(l);
			} else {
				// A playlist that cannot be expanded is built synchronously from resource arrays
				// and shown at once.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.folder = "Audio237003/playlist_15";
				Playlist.PlaylistExpander playlistexpander1 = playlistexpander.fromResources(this, R.array.Audio237003_track_files, R.array.Audio237003_track_titles, R.array.Audio237003_track_descriptions, R.array.Audio237003_track_types);
				playlistexpander1.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistexpander1.shuffleMode = getCurrentShuffleMode();
				playlistexpander1.repeatMode = getCurrentRepeatMode();
				playlistexpander1.ownerClassName = getClass().getName();
				playlist = playlistexpander1.build();
				refreshPlaylistAdapter();
			}
		} else {
			if(bundle == null) {
				boolean flag1 = Playlist.isExpandable(this, R.array.Audio237003_track_types, R.array.Audio237003_track_files);
				playlistExpandable = flag1;
				needRefreshAction = flag1;
			}
			if(com.BelvoBex.Audio237003_PlaylistManager.isExpanding(this))
				showRefreshMenuItem();
		}
		// Stream 3 is the music stream, so the volume keys control playback volume.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation is read from the default display. The window service is assumed to exist.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		Dialog dialog = null;
		// Id 2 is the track-info dialog and id 3 is the progress dialog shown while metadata is
		// fetched.
		switch (i) {
			default: {
				return super.onCreateDialog(i);
			}

			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialoginterface, int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialoginterface) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog localProgressDialog = new ProgressDialog(this);
				localProgressDialog.setMessage(getString(R.string.getting_track_info));
				localProgressDialog.setIndeterminate(true);
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						// Cancelling the progress dialog cancels the fetch, so showTrackInfo does
						// not open the info dialog afterwards.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = localProgressDialog;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareInActionBar) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null) {
				menuitem.setShowAsAction(2);
				if(menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed is applied now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				showRefreshMenuItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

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
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag = false;
		switch(menuitem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			flag = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so it can be restored when the new list
			// arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			flag = true;
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				flag = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				flag = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				flag = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.share: {
			flag = true;
			String s = "";
			// A loaded service track wins. The playlist's current item is used only when it has
			// one. Otherwise a default title is shared.
			if(audioService != null && audioService.hasTrack()) {
				String s3 = audioService.getNowPlayingText();
				if(s3 != null && s3.length() > 0 && !s3.equals(getString(R.string.no_track)))
					s = getString(R.string.listening_to, new Object[] {
							s3
					});
				AudioItem audioitem = audioService.getCurrentItem();
				if(audioitem != null && audioitem.isRemote()) {
					if(s.length() > 0)
						s = s + " ";
					s = s + audioitem.uri;
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioitem1 = playlist.getCurrentItem();
				s = buildNowPlayingText(audioitem1);
			}
			if(s.length() == 0)
				s = getString(R.string.listening_to, new Object[] {
						LabelFormatter.getLabel(this, themeColor)
				});
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", s);
			startActivity(intent);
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
				Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent1);
			}
			flag = true;
			break;

		default:
			break;
		}
		if(!flag)
			flag = super.onOptionsItemSelected(menuitem);
		return flag;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Each optional section and its heading are shown only when its text is non-empty, and
		// hidden (visibility 8) otherwise.
		if(i == 2 && showingTrackInfo && trackInfoView != null) {
			TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(textview != null) {
				String s;
				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					s = trackInfoTitle;
				else
					s = getString(R.string.track_has_no_title);
				textview.setText(s);
			}
			View view = trackInfoView.findViewById(R.id.artist_heading);
			View view1 = trackInfoView.findViewById(R.id.artist_line);
			TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(view != null)
					view.setVisibility(0);
				if(view1 != null)
					view1.setVisibility(0);
				if(textview1 != null) {
					textview1.setText(trackInfoArtist);
					textview1.setVisibility(0);
				}
			} else {
				if(view != null)
					view.setVisibility(8);
				if(view1 != null)
					view1.setVisibility(8);
				if(textview1 != null)
					textview1.setVisibility(8);
			}
			View view2 = trackInfoView.findViewById(R.id.album_heading);
			View view3 = trackInfoView.findViewById(R.id.album_line);
			TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(view2 != null)
					view2.setVisibility(0);
				if(view3 != null)
					view3.setVisibility(0);
				if(textview2 != null) {
					textview2.setText(trackInfoAlbum);
					textview2.setVisibility(0);
				}
			} else {
				if(view2 != null)
					view2.setVisibility(8);
				if(view3 != null)
					view3.setVisibility(8);
				if(textview2 != null)
					textview2.setVisibility(8);
			}
			View view4 = trackInfoView.findViewById(R.id.year_heading);
			View view5 = trackInfoView.findViewById(R.id.year_line);
			TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(view4 != null)
					view4.setVisibility(0);
				if(view5 != null)
					view5.setVisibility(0);
				if(textview3 != null) {
					textview3.setText(trackInfoYear);
					textview3.setVisibility(0);
				}
			} else {
				if(view4 != null)
					view4.setVisibility(8);
				if(view5 != null)
					view5.setVisibility(8);
				if(textview3 != null)
					textview3.setVisibility(8);
			}
			View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
			View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(view6 != null)
					view6.setVisibility(0);
				if(view7 != null)
					view7.setVisibility(0);
				if(textview4 != null) {
					textview4.setText(trackInfoShoutcast);
					textview4.setVisibility(0);
				}
			} else {
				if(view6 != null)
					view6.setVisibility(8);
				if(view7 != null)
					view7.setVisibility(8);
				if(textview4 != null)
					textview4.setVisibility(8);
			}
			View view8 = trackInfoView.findViewById(R.id.description_heading);
			View view9 = trackInfoView.findViewById(R.id.description_line);
			TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(view8 != null)
					view8.setVisibility(0);
				if(view9 != null)
					view9.setVisibility(0);
				if(textview5 != null) {
					textview5.setText(trackInfoDescription);
					textview5.setVisibility(0);
					final ScrollView fscrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// Scrolling is posted so it runs after layout. That restores the position
					// saved in onSaveInstanceState.
					if(fscrollview != null)
						fscrollview.post(new Runnable() {

							@Override
							public final void run() {
								fscrollview.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if(view8 != null)
					view8.setVisibility(8);
				if(view9 != null)
					view9.setVisibility(8);
				if(textview5 != null)
					textview5.setVisibility(8);
			}
		} else if(i == 3) {
			final AudioItem audioitem = trackInfoItem;
			if(audioitem != null) {
				// Live streams are queried only for a URL that differs from lastBadHtml. Otherwise
				// an empty result is shown straight away.
				if(audioitem.type.isLiveStream()) {
					if(hasNewErrorHtml(audioitem.uri)) {
						trackInfoItem = audioitem;
						StreamInfoTask2.Listener callback = new Audio237003$16(this, audioitem);
						StreamInfoTask2 streaminfotask2 = new StreamInfoTask2(callback);
						trackInfoTask = streaminfotask2;
						streaminfotask2.execute(new String[] {
							audioitem.uri
						});
					} else {
						showTrackInfo(audioitem, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = audioitem;
					TrackInfoCallback callback1 = new Audio237003$17(this, audioitem);
					// Asset tracks are opened relative to the playlist folder when one is set, for
					// example folder f and file a.mp3 give f/a.mp3.
					if(audioitem.isAsset()) {
						AssetInfoTask assetinfotask = new AssetInfoTask(callback1);
						trackInfoTask = assetinfotask;
						try {
							String s = audioitem.uri;
							String s1 = playlist != null ? playlist.folder : "Audio237003/playlist_15";
							if(s1 != null && !"".equals(s1))
								s = (new StringBuilder(String.valueOf(s1))).append("/").append(s).toString();
							AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s);
							assetinfotask.execute(new AssetFileDescriptor[] {
								assetfiledescriptor
							});
						}
						catch (IOException ioexception) {
							ioexception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										TrackInfo2 trackinfo2 = TrackInfo2.empty();
										showTrackInfo(audioitem, trackinfo2);
									}

								});
							}
							return;
						}
					} else
					{
						StreamInfoTask streaminfotask = new StreamInfoTask(callback1);
						trackInfoTask = streaminfotask;
						streaminfotask.execute(new String[] {
							audioitem.uri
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
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if(menuitem != null) {
			SubMenu submenu1 = menuitem.getSubMenu();
			if(submenu1 != null) {
				MenuItem menuitem2 = submenu1.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuitem2 != null)
					menuitem2.setChecked(true);
			}
		}
		MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
		if(menuitem1 != null) {
			SubMenu submenu = menuitem1.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode repeatmode = getCurrentRepeatMode();
				int i = R.id.repeat_mode_off;
				switch (repeatmode) {
					case ONE_TRACK:
						i = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						i = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuitem3 = submenu.findItem(i);
				if(menuitem3 != null)
					menuitem3.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int i, String s[], int ai[]) {
		// Request codes 1, 2 and 3 come from setRingtoneWithPermission. A result of 0 means
		// granted. The pending request is cleared whatever the outcome.
		switch(i) {
			default:
				super.onRequestPermissionsResult(i, s, ai);
				break;

			case 1:
				if(ai.length > 0 && ai[0] == 0)
					startSetRingtoneService(pendingTrackIndex, 1);
				break;

			case 2:
				if(ai.length > 0 && ai[0] == 0)
					startSetRingtoneService(pendingTrackIndex, 2);
				break;

			case 3:
				if(ai.length > 0 && ai[0] == 0)
					startSetRingtoneService(pendingTrackIndex, 4);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back, an expanded-but-unsaved playlist is expanded again, and a saved one is
		// reloaded.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playliststatus = com.BelvoBex.Audio237003_PlaylistManager.readStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playliststatus == PlaylistStatus.SAVED)
				loadPlaylistFile(0x5265c00L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if(trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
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

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, 1);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if(!cacheServiceBound)
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 1);
		if(audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.BelvoBex.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
		}
		if(playlistReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.BelvoBex.Audio237003.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if(playlistExpandable && !com.BelvoBex.Audio237003_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags, so onStart binds again.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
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
		// Views are dropped so later calls look them up again after a restart.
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
	protected void onToolbarSwatchReady(int i, int j) {
		// -1 means no swatch color. The theme color is still applied.
		if(i != -1) {
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyThemeColor(int i) {
		// -1 selects the primary color of the toolbar theme. The inactive color contrasts with the
		// active one when that theme exists.
		if(i == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		} else {
			activeColor = i;
		}
		inactiveColor = activeColor;
		int themeResId1 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeResId1 != 0)
			inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId1), activeColor);
		ImageView imageview = (ImageView)findViewById(R.id.play);
		if(imageview != null)
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview1 = (ImageView)findViewById(R.id.pause);
		if(imageview1 != null)
			imageview1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView)findViewById(R.id.track_title);
		if(textview != null)
			textview.setTextColor(activeColor);
		TextView textview1 = (TextView)findViewById(R.id.time_current);
		if(textview1 != null)
			textview1.setTextColor(activeColor);
		ImageView imageview2 = (ImageView)findViewById(R.id.prev);
		if(imageview2 != null)
			imageview2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview3 = (ImageView)findViewById(R.id.next);
		if(imageview3 != null)
			imageview3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageview4 != null)
			imageview4.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageview5 != null)
			imageview5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView textview2 = (TextView)findViewById(R.id.time_total);
		if(textview2 != null)
			textview2.setTextColor(activeColor);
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
	public void onActivityResult(int i, int j, Intent intent) {
		// 50 is the request code used for the write-settings screen. A granted return resumes the
		// stored ringtone request.
		if(i == 50) {
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public final void onItemClick(int i) {
		if(i < 0)
			return;
		playTrackAt(i);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int i) {
		if(playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if(audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && supportsRingtones())
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		// The pause button shows only when playback is active and belongs to this playlist.
		if(playing && isCurrentPlaylistPlaying())
			showPause = true;
		else
			showPause = false;
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(8);
			else
				playButton.setVisibility(0);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(0);
				return;
			}
			pauseButton.setVisibility(8);
		}
	}

	/**
	 * The current index is set even when the service is not bound. Playback starts only if the
	 * adapter has an item at i and the service exists.
	 */
	private void playTrackAt(int i) {
		if(playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? (AudioItem)adapter.getItem(i) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", i);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound, binding starts here. The UI then refreshes in
			// onServiceConnected.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, 1);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void expandPlaylist() {
		// The expand target is built with the current modes and handed to the manager through a
		// static setter. The manager saves it after expanding.
		Intent intent = new Intent("com.BelvoBex.Audio237003.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.BelvoBex.Audio237003_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.folder = "Audio237003/playlist_15";
		playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistexpander.shuffleMode = getCurrentShuffleMode();
		playlistexpander.repeatMode = getCurrentRepeatMode();
		playlistexpander.ownerClassName = getClass().getName();
		com.BelvoBex.Audio237003_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237003_track_files);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237003_track_titles);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237003_track_descriptions);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237003_track_types);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237003_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenuItem();
	}

	/**
	 * Creates the adapter once and afterwards only swaps the playlist. Pending auto-play runs only
	 * when the service is stopped, or paused on a different playlist.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237003));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean flag = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !flag)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if(!pendingAutoPlay)
					return;
				boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !flag1)
					playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.BelvoBex.AudioActivity", 0);
	}

	private boolean isCachedFileAvailable(String s) {
		return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
	}

	// hands the given playlist to the audio service, keeping the current track when it is the same playlist
	private void syncServicePlaylist(Playlist playlist1) {
		if(audioService != null && playlist1 != null) {
			Playlist playlist2 = audioService.getPlaylist();
			if(playlist2 != null) {
				// Playlist.checkConsistency() runs before the identity checks below.
				Playlist.checkConsistency();
				// The comparison is against the field playlist, not the parameter. If the service
				// list is neither that playlist nor the same as playlist1, the method returns
				// early and the service keeps its list.
				if(!playlist2.equals((Object)playlist)) {
					if(!playlist2.isSameAs(playlist1))
						return;
					int i = playlist2.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing. Otherwise the item is looked up again, first by identity, then
					// by URL. For example, if the service plays the item with URL u at index 3 and
					// playlist1 has u at index 5, the current index becomes 5.
					if(i == -1 || !playlist1.isValidIndex(i) || !AudioItem.areSame(playlist1.getItem(i), audioService.getCurrentItem())) {
						AudioItem audioitem = audioService.getCurrentItem();
						if(audioitem != null) {
							i = playlist1.indexOf(audioitem);
							if(i == -1)
								i = playlist1.indexOfUri(audioitem.uri);
						} else {
							i = -1;
						}
					}
					// An index of -1, or one outside playlist1, leaves playlist1's current index
					// as it was.
					if(playlist1.isValidIndex(i))
						playlist1.setCurrentIndex(i);
				}
				// The playback state is copied even when the index was not adjusted, so list rows
				// reflect the service's state.
				playlist1.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist1);
			audioService.startIndex = 0;
		}
	}

	private void resetSeekBar() {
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
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(0);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getCurrentShuffleMode());
		updateRepeatIcon(getCurrentRepeatMode());
	}

	/**
	 * Accepts only types 1, 2 and 4. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int i) {
		int j;
		switch(i) {
		case 1:
			j = R.string.ringtone;
			break;
		case 2:
			j = R.string.notification_sound;
			break;
		case 4:
			j = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(i).toString());
		}
		return getString(j);
	}

}
