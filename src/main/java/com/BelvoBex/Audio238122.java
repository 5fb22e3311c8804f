/*
 * Shows a playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio238122_PlaylistManager, which hands
 * results back through the static current playlist and local broadcasts. onStart binds both
 * services and registers three local broadcast receivers (playback, ringtone setting, playlist
 * manager), and onStop undoes each of these, so playback state reaches the UI only between those
 * calls. Long-pressing a row opens a context menu whose group id selects an action: track info
 * dialogs, sharing, setting a ringtone, notification or alarm sound after the write-settings and
 * storage permission steps, and cache actions. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both this activity's playlist and the service's.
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
 * Receives clicks from the player buttons, row taps and context menu creation from
 * PlaylistAdapter, and routes each of them to the audio service or the playlist.
 */
public class Audio238122 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean logEnabled = true;
	/**
	 * Shared by every instance of this class; used only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();
	
	protected android.support.v7.widget.RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	
	/**
	 * True when the resource track types say the playlist must be expanded by the manager service;
	 * it decides whether onCreate loads or builds the list, whether onStop saves it, and whether
	 * onRestart reloads it. It is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the playback service connects or the list is refreshed,
	 * and then cleared; onCreate always starts it as false.
	 */
	private boolean autoPlayPending;
	
	/**
	 * The list the adapter shows; onServiceConnected may replace it with the service's own
	 * instance, and the manager receiver replaces it with each loaded or expanded list.
	 */
	private Playlist playlist;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from LabelFormatter, and it names the fallback
	 * label used in share text when a track gives no text.
	 */
	int listeningIconRes = -1;
	
	@SuppressWarnings("unused")
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; several paths
	 * compare it with the no_track string to decide whether a title may be overwritten or blanked.
	 */
	private String statusText;
	
	/**
	 * Inflated by onCreateDialog for the track info dialog, then read by onPrepareDialog to fill
	 * rows and by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	
	// Request Codes
	
	private final static int PERMISSIONS_REQUEST_READ_PHONE_STATE_RINGTONE = 0x1;
	/**
	 * Codes 1, 2 and 3 also act as the sound type through setRingtoneWithPermission and
	 * onRequestPermissionsResult, mapping to ringtone, notification and alarm in that order.
	 */
	private final static int PERMISSIONS_REQUEST_READ_PHONE_STATE_NOTIFICATION = 0x2;
	private final static int PERMISSIONS_REQUEST_READ_PHONE_STATE_ALARM = 0x3;
	
	/**
	 * Request code (1 to 3) of the sound action waiting for a permission; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist index of the track waiting for a permission, not a type; -1 means nothing
	 * is pending.
	 */
	private int pendingPermissionType = -1;
	
	///////////////////////
	//region Member variables
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only while null, then unregistered and
	 * set back to null in onStop, so null means "not registered".
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * One toast is reused by showToast, so quick repeated toggles replace the shown text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Translucent white until applyToolbarColors sets the real accent; iconColor is derived from
	 * it there.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	// Service Support

	private boolean serviceBound = false;
	/**
	 * Set when a bind has been requested but the connection has not arrived yet, so onStart does
	 * not bind a second time; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarted = false;
	/**
	 * Taken from the binder's serviceRef on connect; null before the first connection and after
	 * onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	
	/**
	 * Tells onStop whether cacheConnection must be unbound.
	 */
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects; when null, cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	
	// Brings the cache states of the playlist items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio238122 activity;

		/**
		 * Walks the playlist on a background thread and brings each cache entry in line with the
		 * disk: an entry flagged cached whose file is gone loses its flag, and a DOWNLOADED entry
		 * gains the flag if the file exists or falls back to NONE. With the audio service bound it
		 * also restarts queued downloads, turns stale PLAYING or STREAMING states on other items
		 * into STOPPED, and writes the live state of the current item. The result tells
		 * onPostExecute whether rows must be redrawn.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// With caching turned off the && skips the file check, so every entry flagged
				// cached has its flag cleared.
				boolean cacheClearExternal = CachePrefs.isCacheEnabled();
				boolean cacheQueueDownloads = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item; isCurrentItem only matters below together with isPlayingPlaylist.
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int N = activity.playlist.size();
					// The loop also ends once the task is cancelled, which onStop does.
					for (int i = 0; i < N && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem existingCacheItem = activity.cacheService.getCacheItem(url);
								if (existingCacheItem.cached) {
									// Does the file still exist?
									if (!(cacheClearExternal && activity.cachedFileExists(existingCacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (existingCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Does the file still exist?
									if (cacheClearExternal && activity.cachedFileExists(existingCacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = existingCacheItem.state;
								// Queued entries are only handed to download when auto-download is
								// on and the item is cacheable and not a live stream.
								if (cacheQueueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: streaming or playing
							// while playing, PAUSED while paused; a stopped service leaves the
							// entry as it was.
							if (isPlayingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no playback states are
					// touched.
					final int N = activity.playlist.size();
					for (int i = 0; i < N && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.containsItem(url)) {
							CacheItem existingCacheItem = activity.cacheService.getCacheItem(url);
							if (existingCacheItem.cached) {
								// Does the file still exist?
								if (!(cacheClearExternal && activity.cachedFileExists(existingCacheItem.fileName))) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (existingCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Does the file still exist?
								if (cacheClearExternal && activity.cachedFileExists(existingCacheItem.fileName)) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Boxed so onPostExecute can unbox it from the untyped AsyncTask result.
			return Boolean.valueOf(changed);
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog is shown; saved across recreation, and in onCreate it makes
	 * the playlist load use a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * A URI equal to this value makes isNewHtml false, so the live-stream info fetch is skipped
	 * and empty info is shown; kept under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; saved as a parcelable so a recreated activity reopens the
	 * loading dialog and restarts the fetch in onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Vertical scroll of the info dialog's scroll view, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the rows of the info dialog; a null or empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch; cancelled when the loading dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoTask;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Receives the playback service once bound, adopts or hands over the playlist, and performs
	 * any auto-play that was waiting for the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, so calls below go
			// straight to it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Update the UI if necessary.
			refreshPlaybackUi();
			
			// A track paused from this playlist starts the blinking time display straight away.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service has no playlist it takes this one; if it holds the same playlist, the
			// activity adopts the service's instance so both share one current index and state,
			// and the adapter switches to it.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(serviceList);
					}
				}
				// An explicit AutoPlayTrack from the launching intent wins over autoPlayPending,
				// and both are cleared so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Icons are redrawn now because getShuffleMode and getRepeatMode can fall back to the
			// service's modes once it is bound.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the cache service once bound and starts loading its state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The current file is set before startLoadAndMerge so merged entries from the
			// activity's own cache file go into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoadAndMerge("Audio238122_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clearing trackInfoTask here drops the info loader tied to this connection.
			trackInfoTask = null;
		}
	};
	
	//endregion

	///////////////////////////////////////////
	//region Private Methods
	
	private void refreshPlaybackUi() {
		// Looks the seek bar up again each time because onStop clears it. Without a service, or
		// when another playlist is playing, every control is reset to 0:00 and "no track".
		// Otherwise the bar is enabled, its maximum set to the duration, a position of -1 shows
		// 0:00, the one-second position updater is started while playing, and a user-drag listener
		// is installed.
		seekBar =(SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is known yet or nothing
					// meaningful is shown, so a pending error text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int d = audioService.getDuration();
					setTotalTimeText((d != -1) ? TimeFormatter.format(d) : "0:00");
					if (audioService.isPlaying()) {
						// First tick of positionUpdater, which re-posts itself while the service
						// keeps playing.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags are acted on; the service seeks only when this playlist is the
				// one playing, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar sb, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The playlist is placed in the manager's static slot before startService, since the manager
	 * saves whatever it finds there under the given file name.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("com.BelvoBex.Audio238122.PlaylistManager.action.SAVE", null,
			this, Audio238122_PlaylistManager.class);
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238122_playlist.json");
		Audio238122_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}
	
	/**
	 * Places an empty playlist carrying the folder, modes and owner class in the manager's slot,
	 * then sends the four resource array ids so the manager can expand the tracks, save the result
	 * and broadcast PLAYLIST_EXPANDED or ERROR. The refresh animation runs until one of those
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent("com.BelvoBex.Audio238122.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio238122_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio238122/playlist_29";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio238122_PlaylistManager.setCurrentPlaylist(expander.build());
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238122_track_files);
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238122_track_titles);
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238122_track_descriptions);
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238122_track_types);
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238122_playlist.json");
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to read the saved playlist file if it is younger than interval_ms; the
	 * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long interval_ms) {
		Intent msgIntent = new Intent("com.BelvoBex.Audio238122.PlaylistManager.action.LOAD", null,
			this, Audio238122_PlaylistManager.class);
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238122_playlist.json");
		msgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", interval_ms);
		startService(msgIntent);
	}
	
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED; other states such as
	 * read-only count as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}
	
	/**
	 * A device without a TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE
	 * reports false.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * False without a bound cache service or with a null or empty name; otherwise the service maps
	 * the name to a path and the file's presence decides.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	//endregion
	
	private String formatTrackLabel(AudioItem item) {
		// Builds the "listening to" text: title plus a bracket of artist, album and year in that
		// order, leaving out missing parts, then the URI for remote items. Example: title "Intro",
		// artist "Band", no album, year "2001" gives "Intro (Band, 2001)". Without a title the URI
		// alone is used, and without either an empty name is formatted.
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				String audioTitle = title + " (";
				if (hasArtist) {
					audioTitle += artist;
					if (hasAlbum) audioTitle += ", " + album;
					if (hasYear) audioTitle += ", " + year;
				} else if (hasAlbum) {
					audioTitle += album;
					if (hasYear) audioTitle += ", " + year;
				} else if (hasYear) {
					audioTitle += year;
				}
				audioTitle += ")";
				title = audioTitle;
			}
			// Remote items add their URI after a space so the shared text points at the source.
			if (item.isRemote()) {
				String audioUrl = title;
				if (audioUrl.length() > 0) audioUrl += " ";
				audioUrl += item.uri;
				title = audioUrl;
			}
			return getString(R.string.listening_to, title);
		}
		if (item != null && item.uri != null && item.uri.length() > 0) {
			return getString(R.string.listening_to, item.uri);
		}
		return getString(R.string.listening_to, "");
	}
	
	/**
	 * Checks, in this order, mounted storage, a playlist, a valid index, a non-live item and, for
	 * ringtones, a phone radio, showing a toast for the first failure. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
	 * reports back by broadcast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True only when the service is bound and holds a playlist that isSameAs this activity's;
	 * playback messages and controls are ignored otherwise.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void setTrackTitle(String titleText) {
		// Stored before the view lookup so the text survives into saved state even before the
		// layout has the view.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}
	
	/**
	 * Moves the playlist cursor, takes the item from the adapter, hands the playlist to the
	 * service and sends the play action with the index. If the service is not bound yet the same
	 * intent is used to bind; otherwise the controls are refreshed at once. Without an adapter
	 * item or a service nothing is sent, though the cursor has already moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Look the title view up again on the next update.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Stores the request code and index first so the dialog, permission and settings callbacks can
	 * finish the action later. If storage permission is missing, a rationale dialog or the system
	 * prompt is shown with the code as request code; if it is granted the sound is set now.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is reused as request code so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio238122.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
			} else {
				// This prompts the user for permissions.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Only codes 1 to 3 map to a sound type; any other code does nothing.
			switch (type) {
			case PERMISSIONS_REQUEST_READ_PHONE_STATE_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_READ_PHONE_STATE_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_READ_PHONE_STATE_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Clear the pending actions variables, so that the
			// permissions callback below will not repeat the action(s).
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Extra keys read by the audio service for the track index and player type.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.BelvoBex.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.BelvoBex.extra.PLAYER_TYPE";

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as the -1 a recycler row reports when detached, is ignored.
		if (position < 0) return;
		playTrackAt(position);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasPhoneRadio())
				menu.add(GROUP_ID_CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationMenu)
				menu.add(GROUP_ID_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				menu.add(GROUP_ID_CONTEXT_MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				menu.add(GROUP_ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_READ_PHONE_STATE_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_READ_PHONE_STATE_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_READ_PHONE_STATE_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/////////////////////////////////
	//region Activity Lifecycle
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		// Inflates the player controls into their stub, wires every button, sets up the list,
		// restores saved dialog and refresh state, and reads AutoPlayTrack. Then one of three
		// paths runs: an expandable playlist is loaded through the manager, a fixed one is built
		// from resources and shown at once, or an ongoing manager load is left running.
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio238122_activity_title);
		
		int playerLayootResId = R.layout.music_controls;
		
		// View.NO_ID leaves the inflated root with the id from its layout; if inflation gives
		// nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(playerLayootResId);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, which lets the recycler skip full relayouts.
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningIconRes == -1) {
			listeningIconRes = LabelFormatter.getDefaultLabelId(this);
		}

		boolean showingInfo = false;
		// Keys here must match those written in onSaveInstanceState.
		if (icicle != null) {
			showingInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
			// A pending info fetch counts as showing info, so the load below uses a maximum age of
			// 0 instead of 86400000 ms.
			if (pendingTrackInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Only when the manager is idle is the playlist source decided here.
		if (!Audio238122_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio238122_track_types, R.array.Audio238122_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
				long feedAgeMillis = showingTrackInfo || showingInfo ? 0 : 86400000L;
				loadPlaylist(feedAgeMillis);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, with the
				// saved modes, and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio238122/playlist_29";
				expander = expander.fromResources(this, R.array.Audio238122_track_files, R.array.Audio238122_track_titles,
					R.array.Audio238122_track_descriptions, R.array.Audio238122_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A fresh start during a manager load recomputes the flags; a restored start keeps the
			// saved ones.
			if (icicle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238122_track_types, R.array.Audio238122_track_files);
			}
			// If the manager is expanding, the refresh animation resumes; it stays pending until
			// the menu exists.
			if (Audio238122_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the accent from the toolbar theme until a palette swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the content ad in the same container used by onCreate.
		AdManager.loadContentAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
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
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the current shuffle and repeat modes; any repeat
		// mode other than ALL_TRACKS or ONE_TRACK checks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		case R.id.refresh:
			// The list position is saved before expanding, so refreshList can scroll back to it.
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// Prefers the service's now-playing text plus the remote URI, then the playlist's
			// current item label, then the default label.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String machineTitle = audioService.getNowPlayingText();
				if (machineTitle != null && machineTitle.length() > 0 && !machineTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, machineTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = formatTrackLabel(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, listeningIconRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// The stop request goes through startService with the service's own stop action.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		Intent intent;
		switch (item.getGroupId()) {
		case GROUP_ID_SHOW_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// The item is stored before the dialog is shown, because onPrepareDialog
					// starts the fetch from it.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_LOADING);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_SET_AS_RINGTONE:
			if (showRingtoneMenu) {
				// Writing system settings is checked first; the storage permission step follows in
				// setRingtoneWithPermission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_READ_PHONE_STATE_RINGTONE, index);
				} else {
					showWriteSettingsDialog(PERMISSIONS_REQUEST_READ_PHONE_STATE_RINGTONE, index);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_READ_PHONE_STATE_NOTIFICATION, index);
				} else {
					showWriteSettingsDialog(PERMISSIONS_REQUEST_READ_PHONE_STATE_NOTIFICATION, index);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_SET_AS_ALARM_SOUND:
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_READ_PHONE_STATE_ALARM, index);
				} else {
					showWriteSettingsDialog(PERMISSIONS_REQUEST_READ_PHONE_STATE_ALARM, index);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_SHARE:
			if (showShareMenu) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem media = playlist.getItem(index);
					if (media != null) {
						String shareText = formatTrackLabel(media);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, listeningIconRes));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio238122.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// A bound cache service downloads directly; otherwise an intent starts the
						// service with autoplay off.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep the two PendingIntents from
						// being matched with existing ones and reused.
						int nextRequestCode = IdGenerator.next();
						Playlist startPlaylist = playlist;
						String startTitle = audioItem.title;
						Intent startIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra(EXTRA_TRACK_INDEX, index);
						startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (startPlaylist != null) {
							startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", startPlaylist.id);
						}
						startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio238122_PlaylistManager.getActionPrefix());
						if (startTitle != null && !startTitle.isEmpty()) {
							startIntent.putExtra("com.BelvoBex.extra.TITLE", startTitle);
						}
						// The nested pending intent lets the playback side reload this playlist
						// from its file when it starts after the download.
						Intent msgIntent = Audio238122_PlaylistManager.createLoadIntent(this, "Audio238122_playlist.json");
						startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
							this, IdGenerator.next(), msgIntent, 0));
						PendingIntent startPending = PendingIntent.getService(
							this, nextRequestCode, startIntent, 0);
						// The play intent is handed to the cache service, which fires it once the
						// download finishes.
						if (startPending != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, startPending);
							} else {
								intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
								intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", startPending);
								startService(intent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_PLAY_FROM_HERE:
		// Both groups play from the chosen row.
		case GROUP_ID_CONTEXT_MENU_STREAM:
			// Stream from here.
			playTrackAt(index);
			logEvent = true;
			break;
		case GROUP_ID_CONTEXT_MENU_PAUSE_FROM_HERE:
			// Pausing applies only when this playlist is playing and the row is its current track.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_STOP_FROM_HERE:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_RESET_STREAMING_FROM_HERE:
			if (audioService != null && playlist != null) {
				boolean signalChange = false;
				// For the current track, playback seeks to 0 and the cached size is reset; for
				// another row only the size is reset, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(index), 0);
					}
					signalChange = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getItemUri(index), 0);
					signalChange = true;
				}
				if (signalChange) {
					android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case GROUP_ID_CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Deletion goes to the bound cache service, or by intent when unbound.
					if (cacheService != null) {
						cacheService.deleteFromCache(audioItem.uri);
					} else {
						intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (logEvent) {
			getEventKey();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart() {
		// Binds both services and registers the three receivers, each only when not done yet, then
		// refreshes the controls so they match whatever is already playing.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Make sure not to send two separate Start messages while still attempting
		// to bind. The simplest way to avoid that is to check 'serviceStarted'
		// in addition to 'serviceBound'.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// The START intent is used only to bind; BIND_AUTO_CREATE creates the service if
			// needed.
			Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound like the audio service, so cacheConnection hands it over.
		if (!cacheBound) {
			bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.BelvoBex.broadcast.ERROR");
			// Local broadcasts match only when the filter's categories cover the intent's, so
			// CATEGORY_DEFAULT is added to each filter.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter messageFilter = new IntentFilter("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_LOADED");
			messageFilter.addAction("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			messageFilter.addAction("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_SAVED");
			messageFilter.addAction("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			messageFilter.addAction("com.BelvoBex.Audio238122.PlaylistManager.broadcast.ERROR");
			messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, messageFilter);
			}
		}
		
		// Update the UI if necessary.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		// Only expandable playlists refresh here: an EXPANDED status expands again, a SAVED one
		// reloads with a 24-hour maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio238122_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// This function will call startRefreshAnimation().
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live view only while the info dialog is shown;
		// otherwise it is not saved and restores as 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		// A pending animation is saved so onCreateOptionsMenu can restart it after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause lets refreshList restore the scroll position later.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio238122_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopBlinking();
	}
	
	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callback does not arrive after the activity is gone.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	//endregion
	
	/////////////////////////////////
	//region Runnables

	private Runnable positionUpdater = new Runnable() {
		// Ticks once a second while the service plays and stops re-posting itself otherwise; a
		// null seek bar after onStop also ends the chain. A position of -1 is passed to the bar,
		// which clamps it to its range, and the label shows 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	//endregion

	///////////////////////////////////////////
	//region Audio Service

	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		// The new mode goes to this playlist and to the service's. The service's list is shuffled
		// only when its order differs from this one, so one shared instance is not shuffled twice.
		// The mode is saved under PLAYLIST_MODE, and a toast appears only for non-empty text.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// The mode is pushed to the service and the playlist, drawn on the icon and saved under
		// REPEAT_MODE; a toast appears only for non-empty text.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	//endregion
	
	///////////////////////////////////////////
	//region Ringtone
	
	private boolean showRingtoneMenu = true;
	/**
	 * These flags decide both whether each context menu entry is added and whether its selection
	 * is acted on.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BelvoBex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}
	
	private void showWriteSettingsDialog(final int type, final int index) {
		// Stores the pending action, then asks the user to open the write-settings screen for this
		// package; declining or cancelling drops the pending action.
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The result arrives in onActivityResult() with REQUEST_WRITE_SETTINGS.
						Intent systemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						systemSettings.setData(Uri.parse("package:com.BelvoBex"));
						startActivityForResult(systemSettings, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}
	
	//endregion
	
	///////////////////////////////////////////
	//region Interop
	
	@Override
	protected boolean isParentReachable() {
		// Answered through the shared helper with the "material" key.
		return appHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio238122_activity_title);
	}
	
	//endregion
	
	///////////////////////////////////////////
	//region Callbacks
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from the playback service's broadcasts; all of them are ignored
		 * unless this activity's playlist is the one playing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Don't handle playback messages for other playlists!
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must name a PlaybackState constant; Enum.valueOf throws for null
				// or any other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Paused keeps the position and blinks the time display.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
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
				// The seek bar may have been cleared by onStop, so it is looked up again before
				// the reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it shows something other than "no track".
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so their state icons follow playback.
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int inPos = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(inPos);
					setCurrentTimeText(TimeFormatter.format(inPos));
				}
			} else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; while stopped, a real title is replaced by an empty
				// one unless "no track" is shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Don't display now-playing titles when the stream is not really playing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				// An error message takes the title line until the next title update.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	//endregion
	
	///////////////////////////////////////////
	//region Callbacks
	
	void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
		// Called from fetch callbacks, which may run off the UI thread, so the dialog work is
		// posted to mainHandler. The task and pending item are cleared first so a later loading
		// dialog starts fresh.
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_LOADING);
					String newLine = System.getProperty("line.separator");
					// Only real info fills the stream status rows; the shared empty instance is
					// matched by identity and leaves them blank.
					if (data != null && data != TrackInfo2.empty()) {
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + data.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines: online or offline, current and unique listeners,
						// peak, maximum listeners, and bitrate.
						String statusLabel = getString(data.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ newLine + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
							+ newLine + getString(R.string.metadata_peak_listeners, data.peakListeners)
							+ newLine + getString(R.string.metadata_max_listeners, data.maxListeners)
							+ newLine + getString(R.string.metadata_bitrate, data.bitrate);
						trackInfoShoutcast = statusLabel;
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
					// The result of this check is not used here.
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private boolean isNewHtml(String html) {
		// False for null or for the URI last stored in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}
	
	// Resynchronizes the service's playlist with a newly loaded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds some other instance that is not the same playlist as the new one,
		// nothing changes. Otherwise the service's current index is kept when it still names the
		// same item; else the item is searched for in the new list, first by identity and then by
		// URI. A valid index becomes the new current index, the playback state is copied, and the
		// new playlist goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
						if (audioServiceCurrentItem != null) {
							index = newPlaylist.indexOf(audioServiceCurrentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//endregion
	
	///////////////////////////////////////////
	//region Controls
	
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily by their setters and cleared in onStop.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible; with no label known it
	 * does nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	
	/**
	 * Also leaves the label visible, so a blink stopped mid-cycle does not keep the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//endregion
	
	///////////////////////////////////////////
	//region Toolbar
	
	private int toolbarColor;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int iconColor) {
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			// Set the playback controls' background color.
			LinearLayout playbackLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackLayout != null) {
				playbackLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(iconColor);
	}
	
	// -1 takes the accent color from the toolbar theme.
	private void applyToolbarColors(int toolbarColor) {
		// With -1 and a toolbar theme, the accent comes from the theme's text color; without a
		// theme the previous accent stays. The accent tints play, pause, previous, next and the
		// text labels, while shuffle and repeat get iconColor, which the theme derives from the
		// accent.
		if (toolbarColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = toolbarColor;
			}
		} else {
			accentColor = toolbarColor;
		}
		iconColor = accentColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}
		ImageView plImg = (ImageView) findViewById(R.id.play);
		if (plImg != null) {
			plImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView psImg = (ImageView) findViewById(R.id.pause);
		if (psImg != null) {
			psImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView lblImg = (TextView) findViewById(R.id.track_title);
		if (lblImg != null) {
			lblImg.setTextColor(accentColor);
		}
		TextView ctImg = (TextView) findViewById(R.id.time_current);
		if (ctImg != null) {
			ctImg.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuf = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuf != null) {
			shuf.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView endImg = (TextView) findViewById(R.id.time_total);
		if (endImg != null) {
			endImg.setTextColor(accentColor);
		}
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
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
	 * Null until onCreateOptionsMenu finds the refresh item while a refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	
	// Starts the animation now, or once the refresh item exists.
	private void startRefreshAnimation() {
		// refreshAnimating true means "start once the item exists"; onCreateOptionsMenu calls this
		// again when it does.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	private void stopRefreshAnimation() {
		// The pending flag is cleared even when there is no item yet, so a later menu build does
		// not start the animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	//endregion
	
	///////////////////////////////////////////
	//region Dialogs
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in trackInfoView for onPrepareDialog; closing it by OK or
		// cancel clears showingTrackInfo. The loading dialog is indeterminate and cancelling it
		// stops the fetch.
		Dialog ret;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			ret = dialogBuilder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			ret = loadingDialog;
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// Only a running fetch is cancelled and the dialog removed; with no task,
					// cancelling just closes it.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_LOADING);
					}
				}
			});
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog from the stored strings, showing each row's heading, line and text
		// only when its value is non-empty. For the loading dialog it starts the fetch matching
		// the pending item: a live stream info task, an asset file reader or a URL task.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done.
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
		} else if (id == DIALOG_LOADING) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI equal to lastBadHtml skips the stream fetch and shows the dialog with
					// empty info.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask2.Listener streamCallback = new Audio238122$16(this, item);
						StreamInfoTask2 streamTask = new StreamInfoTask2(streamCallback);
						metadataTask = streamTask;
						streamTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback infoCallback = new Audio238122$17(this, item);
				// Asset tracks are read from the APK; the path is the playlist folder plus the
				// file name.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					metadataTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio238122/playlist_29";
						// Example: folder "Audio238122/playlist_29" and uri "a.mp3" give
						// "Audio238122/playlist_29/a.mp3"; an empty folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// A missing asset clears the fetch state and posts the failure to the UI
						// thread.
						e.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio238122$18(this, item));
						}
						return;
					}
				}
				// Any other track has its info read from its URI.
				StreamInfoTask urlTask = new StreamInfoTask(infoCallback);
				metadataTask = urlTask;
				urlTask.execute(new String[] {item.uri});
				return;
			}
			// With no pending item, such as after the process was restored without one, the
			// loading dialog is closed and a toast tells that no track info could be had.
			if (mainHandler != null) {
				mainHandler.post(new Audio238122$19(this));
			}
		}
	}
	
	/**
	 * Dialog ids for the showDialog calls and the switches in onCreateDialog and onPrepareDialog.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_LOADING = 3;
	
	//endregion
	
	///////////////////////////////////////////
	//region Private
	
	private int lastRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 means none, and it is cleared once
	 * played.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Keys in the shared "com.BelvoBex.AudioActivity" preferences.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * The saved preference wins; because loading defaults to OFF whenever the preferences exist,
	 * the playlist, service and OFF fallbacks apply only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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
	 * Same order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
	 * The file name is fixed rather than tied to this class, so any activity using this name
	 * shares the modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored value must name a RepeatMode constant, since valueOf throws otherwise.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			ret = Playlist.RepeatMode.valueOf(value);
		}
		return ret;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			ret = Playlist.ShuffleMode.valueOf(value);
		}
		return ret;
	}
	
	private void restoreListPosition() {
		// Reads the index from this activity's own preferences, written by saveListPosition, and
		// defaults to the top.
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
			// -1 means no row is fully visible, such as during a fling or in an empty list, and is
			// saved as 0.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						// The playback state and current track are stored next to the scroll index
						// when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void refreshList() {
		// Creates the adapter on first use or swaps its playlist, then restores the scroll
		// position. A pending auto-play runs only when the service is stopped, or paused on a
		// different playlist, so it does not interrupt this playlist; the flags are cleared either
		// way.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio238122));
		} else {
			android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			boolean isPlayingPlaylist = false;
			if (autoPlayTrack >= 0) {
				isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	//endregion
	
	///////////////////////////////////////////
	//region Callbacks
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Swaps in the playlist that the manager left in its static slot after a load or
		 * expansion, keeping the current modes and resynchronizing the service.
		 * PLAYLIST_NOT_LOADED falls back to expansion, and an expansion error stops the refresh
		 * animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: the service counts as ours when it has no playlist or
				// holds one isSameAs the old list.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Grab the current shuffle/repeat modes before replacing the old
				// playlist so the settings can be restored in the new one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio238122_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again at once, so the file on disk matches the modes
					// just applied.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused track from this playlist resumes the blinking time display after
					// the reload.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Grab the current shuffle/repeat modes before replacing the old
				// playlist so the settings can be restored in the new one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio238122_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped even when no playlist came back, so the spinner does not keep running.
				stopRefreshAnimation();
			} else if ("com.BelvoBex.Audio238122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.BelvoBex.Audio238122.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					}
				}
			}
		}
	}
	
	//endregion
	
	//region Player Button Callback
	
	@Override
	public void onClick(View view) {
		// Play sends the playlist's current index; previous and next go to the service only while
		// this playlist plays, and otherwise just move the cursor and redraw. The repeat and
		// shuffle icons step through their modes.
		if (view == null) return;
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track 0 is requested.
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);

				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			if (isPlayingPlaylist()) {
				Intent msgIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(msgIntent);
			} else if (playlist != null) {
				playlist.previous();
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(msgIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_repeat:
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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
			break;
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode mode1 = getShuffleMode();
			if (mode1 == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		default:
			break;
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only for this playlist, so another playlist's playback shows the play
		// button; exactly one of the two buttons is visible.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and only tints it with the accent; other modes
		// restore the plain icon in iconColor.
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the single-repeat drawable; ONE_TRACK and ALL_TRACKS tint with the
		// accent, and other modes use iconColor.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	//endregion
	
	// Context menu group ids.
	private final static int GROUP_ID_CONTEXT_MENU_SET_AS_RINGTONE = 1;
	/**
	 * The switch in onContextItemSelected separates actions by these values, so each must stay
	 * distinct; only groups 1 to 4 and 6 are added by onCreateItemContextMenu.
	 */
	private final static int GROUP_ID_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private final static int GROUP_ID_CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	private final static int GROUP_ID_CONTEXT_MENU_SHARE = 4;
	private final static int GROUP_ID_SHOW_TRACK_INFO = 6;

	/**
	 * Groups 11 to 19 drive the cache and playback cases in onContextItemSelected.
	 */
	private final static int GROUP_ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int GROUP_ID_CONTEXT_MENU_DOWNLOAD = 12;
	private final static int GROUP_ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int GROUP_ID_CONTEXT_MENU_PLAY_FROM_HERE = 14;
	private final static int GROUP_ID_CONTEXT_MENU_STREAM = 15;
	private final static int GROUP_ID_CONTEXT_MENU_PAUSE_FROM_HERE = 16;
	private final static int GROUP_ID_CONTEXT_MENU_STOP_FROM_HERE = 17;
	private final static int GROUP_ID_CONTEXT_MENU_RESET_STREAMING_FROM_HERE = 18;
	private final static int GROUP_ID_CONTEXT_MENU_DELETE = 19;
}
