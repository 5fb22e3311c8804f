/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs in a bound AudioService, which the screen drives with startService
 * intents; the screen follows the service's state through local broadcasts. onStart binds the
 * player and cache services and registers three receivers, and onStop saves the playlist, unbinds
 * the services and unregisters the receivers. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by a playlist manager service, whose broadcasts swap the new
 * playlist in and pass it on to the player. Row context menus set ringtones after permission
 * checks, share tracks, open the track-info dialogs (3 for progress, then 2 for the result) and
 * drive cache downloads; the repeat and shuffle modes are persisted in shared preferences.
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
 * Implements the click listener for the transport buttons and the adapter's item-click and
 * context-menu callbacks, so a tapped row starts playback and a long-pressed row gets a menu built
 * from its position.
 */
public class Audio238426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio238426_activity_title);
	}
	/**
	 * Reads the parent class names from a string-array resource instead of building them in code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
    /**
     * Set in cacheConnection when the cache service binds. cacheBound lets onStart bind only once
     * and onStop unbind only while bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
	/**
	 * The screen's own playlist. It is replaced by the service's instance when the two match on
	 * connect, and by the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * These switches decide which context-menu entries are added and whether the share action
	 * stays in the toolbar. They start true and are never changed here, so every entry is offered
	 * (the ringtone entry also needs telephony).
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private int toolbarColor;
	private int iconColor = -536870913;
	private int iconInactiveColor = -536870913;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Request code for the system write-settings screen opened by startActivityForResult.
	 * onActivityResult compares against it before continuing a pending ringtone request.
	 */
	private static final int CONFIRM_WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Created on the thread that builds the activity. Track-info results are posted through it so
	 * that the dialogs are changed on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blink tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private int lastRotation = -1;
	/**
	 * refreshSpinning records that the refresh spinner should run while the menu item does not
	 * exist yet, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
	 * item is kept in the menu at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * The last title text shown. Other code compares it with the no_track string to decide whether
	 * a new title may overwrite it, and it is saved across recreation.
	 */
	private String statusText;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Index of the track to start automatically, taken from the launching intent; -1 means none.
	 * It is consumed once, either on service connect or in refreshList.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single toast is reused, so a quick series of shuffle or repeat messages replaces the text
	 * instead of queueing separate toasts.
	 */
	private Toast toast = null;
	
	/**
	 * -1 means not yet resolved. onCreate fills it from LabelFormatter, and it is used for the
	 * fallback share text.
	 */
	int accentColor = -1;
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives. bindRequested covers the time
     * between bindService and the connection, so onStart does not bind twice; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	/**
	 * pendingRequestCode keeps the sound type (1 ringtone, 2 notification, 3 alarm), which is also
	 * used as the permission request code. pendingRequestType keeps the track index. -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
    /**
     * The REPEAT_MODE and PLAYLIST_MODE keys in this file hold enum names, read back with valueOf.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
    }
    /**
     * The running cache reconciliation task, if any. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * In the background, compares each playlist item's cache record with the files on disk and
	 * with the player's state, correcting flags and statuses. It returns whether anything changed,
	 * so that onPostExecute redraws the rows only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * The activity's fields are read from the worker thread through this reference, so any of
         * them may change while the loop runs.
         */
        final Audio238426 activity;
        CacheSyncTask(Audio238426 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean prefetchEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing is true only when the service holds the same playlist as this
                    // screen. Otherwise current is the empty item, so the service's track cannot
                    // mark a row of some other playlist as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        // Items without a cache record are skipped. Only recorded items are
                        // reconciled.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // An item flagged as cached keeps the flag only while caching is
                            // enabled and its named file exists. For example, a null or empty
                            // fileName makes exists false, so the flag is cleared and the rows are
                            // redrawn.
                            if (cacheItem.cached) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With prefetch on, queued items start downloading, but only when
                            // cacheable and not a live stream. A PLAYING or STREAMING status left
                            // on a row that is not the service's current track of this playlist is
                            // reset to STOPPED.
                            if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                boolean canDownload = item.isCacheable() && !item.type.isLiveStream();
                                if (canDownload) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // The current track's status is rewritten from the live service state:
                        // STREAMING or PLAYING while it plays, PAUSED while paused. Any other
                        // state leaves the status as it is.
                        if (playing && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Unable to check cache because media cache was not initialized.
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            if (isCancelled()) return;
            // A single notifyDataSetChanged redraws every row, because the loop does not track
            // which positions changed.
            if (refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // Ignored
        }
    }
	/**
	 * The binder is cast to ServiceBinder and the service is read from its serviceRef. Because
	 * that read can yield null, the later steps check audioService again before using it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;
	        // The controls are redrawn first, so they match the service before the playlists are
	        // reconciled.
	        refreshPlaybackUi();
	        if (audioService != null && isPlayingCurrentPlaylist()) {
	            AudioService.PlaybackState state = audioService.getState();
	            if (state == AudioService.PlaybackState.Paused) {
	                if (blinkTask != null) blinkTask.start();
	            }
	        }
	        // If the service has no playlist, this screen's playlist is handed over without
	        // autoplay. If the service holds the same playlist, the screen adopts the service's
	        // instance and gives it to the adapter, so both share one current index and mode. A
	        // different playlist in the service is left alone.
	        if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the intent wins over autoPlayFirst. Both are cleared
                // afterwards, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
	        // The indicators are redrawn from the resolved modes, because the service's playlist
	        // may just have replaced this screen's.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
	    }

	    // Only the flag is cleared. The audioService reference stays set until onDestroy.
	    public void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at audio_cache.dat, then calls startLoadAndMerge with this
            // screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio238426_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect also drops any track-info loader in progress.
            loadingTrack = null;
        }
    };
	/**
	 * Each tick flips the current-time label's visibility; BlinkTimer sets the pace. It is started
	 * when the player reports Paused and stopped through stopBlinking.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
	
	    @Override
		public void run() {
	        if (currentTimeView != null) {
	    		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	    		blinkVisible = !blinkVisible;        
	        }
		}
	});
	/**
	 * Copies the player position into the seek bar and the time label, then reposts itself after
	 * 1000 ms only while the service is still playing, so the chain ends on its own after a pause
	 * or stop.
	 */
	private Runnable progressTask = new Runnable() {
	
	    @Override
		public void run() {
			if (audioService == null) return;
	        // onStop sets seekBar to null, so a callback still pending after the screen stops does
	        // nothing.
	        if (seekBar == null) return;
	    	int current = audioService.getPosition();
	        // -1 means the position is unknown. The label then shows 0:00 rather than a formatted
	        // time.
	        if (current != -1) {
	        	seekBar.setProgress(current);
	            String time = TimeFormatter.format(current);
	            setCurrentTimeText(time);
	        } else {
	        	seekBar.setProgress(current);
	            setCurrentTimeText("0:00");
	        }
	        if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
		}
	};


	/**
	 * True only for a non-null string that differs from lastBadHtml. A live stream's URL must pass
	 * this check before a new stream-info lookup is started for it.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds the share text for an item. The title comes first, then the non-empty parts of
	 * artist, album and year in parentheses, and remote items also get their URI. Without a title
	 * only the URI is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
		    String trackTitle = item.title;
		    if (trackTitle != null && trackTitle.length() > 0) {
		    	nowPlaying = trackTitle;
		        String artist = item.artist;
		        String album = item.album;
		        String year = item.year;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
		        // Title "Song" with only album "B" gives "Song (B)", and with no extra fields the
		        // text is just "Song".
		        if (hasArtist || hasAlbum || hasYear) {
		            nowPlaying += " (";
		            if (hasArtist) {
		                nowPlaying += artist;
		                if (hasAlbum) nowPlaying += ", " + album;
		                if (hasYear) nowPlaying += ", " + year;
		            } else if (hasAlbum) {
		                nowPlaying += album;
		                if (hasYear) nowPlaying += ", " + year;
		            } else if (hasYear) {
		                nowPlaying += year;
		            }
		            nowPlaying += ")";
		        }
		        // The URI is appended only in this branch. When the title is missing, the URI is
		        // already the whole text.
		        if (item.isRemote()) {
		        	if (nowPlaying.length() > 0) nowPlaying += " ";
		        	nowPlaying += item.uri;
		        }
		    } else {
		    	String trackUrl = item.uri;
		    	if (trackUrl != null && trackUrl.length() > 0) nowPlaying = item.uri;
		    }
		}
	    return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Uses the stored preference first. loadRepeatMode returns OFF for a missing key, so the
	 * playlist, service and OFF fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, so
	 * only names written by setRepeatMode belong under this key.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
	    SharedPreferences prefs = getPrefs();
	    if (prefs == null) return null;
	    String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    return Playlist.RepeatMode.valueOf(repeatModeName);
	}

	/**
	 * Same rule as loadRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
	    SharedPreferences prefs = getPrefs();
	    if (prefs == null) return null;
	    String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	    return Playlist.ShuffleMode.valueOf(shuffleModeName);
	}

	/**
	 * The list position uses the activity's own private preferences, while the repeat and shuffle
	 * modes use the shared com.BelvoBex.AudioActivity file.
	 */
	private void restoreListPosition() {
	    // A missing key gives 0, so the first visit scrolls to the top.
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs == null) return;
	    int listIndex = prefs.getInt("listIndex", 0);
	    if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
	}

	/**
	 * Saves the first fully visible row. When no row is fully visible, for example when one row is
	 * taller than the list, NO_POSITION is stored as 0. commit writes synchronously, so the values
	 * are on disk before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		int listIndex = firstPosition != RecyclerView.NO_POSITION ? firstPosition : 0;
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
        	// When a playlist exists, its playback state name and current index are stored next to
        	// the scroll position.
        	editor.putString("playerState", playlist.playbackState.name());
        	editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
	}

	private boolean isPlayingCurrentPlaylist() {
		// False when either side is missing. Otherwise it asks the playlist whether it matches the
		// one the service holds.
		return audioService == null ? false : playlist == null ? false : playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime check for changing system settings, so the answer
		// is always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only a device that reports
		// PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, gets false, which hides and blocks the
		// ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both buttons are wired to the one listener, which tells them apart by its which argument.
	 * The cancel listener covers the back key and taps outside the dialog.
	 */
	private void showConfirmDialog(String promptText, DialogInterface.OnClickListener yesCallback, DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this)
			.setMessage(promptText)
			.setPositiveButton(android.R.string.yes, yesCallback)
			.setNegativeButton(android.R.string.no, yesCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/**
	 * Stores the pending pair first, because the permission answer arrives later in
	 * onRequestPermissionsResult. If a rationale is due, a confirm dialog runs before the request;
	 * otherwise the permission is requested directly with soundType as the request code. If it is
	 * already granted, the ringtone is set at once. Example: soundType 2 and track 5, already
	 * granted, calls setRingtoneFromTrack(5, TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermission(int soundType, int trackIndex) {
		pendingRequestCode = soundType;
		pendingRequestType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending code stored above as the request code, so
								// onRequestPermissionsResult can map it back to the sound type.
								ActivityCompat.requestPermissions(Audio238426.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending pair, so a later permission result
								// cannot act on a stale track.
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				String[] requests = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, requests, soundType);
				// Returns with the pair still pending. onRequestPermissionsResult uses it and then
				// clears it.
				return;
			}
		} else {
			// The permission is held, so the type code is mapped straight to a RingtoneManager
			// type. Codes other than 1 to 3 do nothing but still clear the pending pair.
			switch (soundType) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Keeps the request pending and asks before leaving for the system screen that grants the
	 * write-settings permission. On return, onActivityResult checks the permission again and
	 * continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingRequestCode = soundType;
		pendingRequestType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
				        // The package: URI opens the settings page for this app's package, and the
				        // result comes back under CONFIRM_WRITE_SETTINGS_REQUEST.
				        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.BelvoBex")), CONFIRM_WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	private void showToast(String message) {
		// Null or empty messages are ignored, so callers can pass null to stay silent. The menu
		// handlers do this.
		if (message == null || message.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast == null) return;
		toast.setText(message);
		toast.show();
	}

	/**
	 * Sets the mode on both this screen's playlist and the service's. Switching to SEQUENTIAL only
	 * changes the flag here and does not reorder anything. The choice is stored under
	 * PLAYLIST_MODE, so getShuffleMode returns it from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled only when no activity playlist exists, or when
			// hasSameOrder reports that its order differs from the activity's freshly shuffled
			// one. When the orders already match, no second shuffle is applied and both keep the
			// same order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
		if (text != null && text.length() > 0) showToast(text);
	}

	/**
	 * SHUFFLE only changes the tint to the active color and keeps the drawable. SEQUENTIAL and any
	 * other value restore the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) return;
		switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconInactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconInactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Each mode gets its own drawable and tint. ONE_TRACK switches to the repeat-one icon, while
	 * OFF and ALL_TRACKS use the plain repeat icon and differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) return;
		switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconInactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconInactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The service takes the mode through its setter and the playlist through its field. The mode
	 * is stored under REPEAT_MODE so that getRepeatMode returns it afterwards, and a toast appears
	 * only when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
        		editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
		if (text != null && text.length() > 0) showToast(text);
	}

	/**
	 * This screen's own fields are read back in onCreate from the same bundle, so nothing more is
	 * done here.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * The track-info dialog's contents. They are filled by showTrackInfo or its fallbacks, shown
	 * by onPrepareDialog, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The scroll offset of the info dialog. onSaveInstanceState reads it from the live view, and
	 * onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while dialog 2 is open. The OK button and cancel clear it, and onPrepareDialog fills
	 * nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Declared volatile, so a read on any thread sees the latest write.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is kept in the bundle, and onCreate then passes a
	 * max age of 0 to loadPlaylist.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info lookup. onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask infoTask;
	private TrackInfoLoader loadingTrack;

	/**
	 * Can be called from a lookup's worker thread, so the dialog work is posted to the handler. It
	 * closes the progress dialog 3, fills the fields and opens dialog 2. The empty result is
	 * matched by reference to TrackInfo2.empty(), and then only the item title is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
	    infoTask = null;
	    pendingTrack = null;
	    if (handler == null) return;
	    handler.post(new Runnable() {
	        @Override
			public void run() {
	            removeDialog(3);
	            String shoutcastText = "";
	            String source = System.getProperty("line.separator");
	            // For an empty or missing result, only the item title is shown. Otherwise the
	            // song title goes under the title after a blank line, and the station statistics fill
	            // the shoutcast section.
	            if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
	                trackInfoTitle = item.title;
	            } else {
	                if (trackInfo.getSongTitle().length() > 0) {
	                    // Example: item title "Radio" and song title "Tune" give "Radio", two line
	                    // separators, then "Tune", so the song appears after a blank line.
	                    trackInfoTitle = item.title + source + source + trackInfo.getSongTitle();
	                } else {
	                    trackInfoTitle = item.title;
	                }
	                // A non-zero status picks the online text. Each statistic is formatted from
	                // its own string resource and put on its own line.
	                shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
	                        + source
	                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
	                        + source
	                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
	                        + source
	                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
	                        + source
	                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
	            }
	            trackInfoShoutcast = shoutcastText;
	            // Artist, album and year are always cleared on this path, so onPrepareDialog hides
	            // those three sections.
	            trackInfoArtist = "";
	            trackInfoAlbum = "";
	            trackInfoYear = "";
	            trackInfoDescription = item.description;
	            trackInfoScrollY = 0;
	            showingTrackInfo = true;
	            showDialog(2);
	            isNewHtml(item.uri);
	        }
	    });
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, then either
	 * builds the playlist from resources or asks the playlist manager for it. Any manager result
	 * arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Audio238426_activity_title);
	    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
	    if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.music_controls);
	        // With NO_ID as the inflated id, the inflated controls keep the id from their own
	        // layout, which later findViewById calls rely on.
	        viewStub.setInflatedId(View.NO_ID);
	        if (viewStub.inflate() == null)  {
	        	viewStub.setVisibility(View.GONE);
	        }
	    }
	    // Each control that exists in the layout sends its clicks to onClick, which branches on
	    // the view id.
	    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null) playButton.setOnClickListener(this);
	    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null) pauseButton.setOnClickListener(this);
	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	    if (prevButton != null) prevButton.setOnClickListener(this);
	    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null) nextButton.setOnClickListener(this);
	    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
	    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) repeatButton.setOnClickListener(this);
	    // The list is looked up without a null check, so the layout must contain R.id.recycler.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    if (accentColor == -1) {
	        accentColor = LabelFormatter.getDefaultLabelId(this);
	    }
	    boolean retainedTrackInfo = false;
	    if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        // A saved pending track means an info lookup was running when the activity was
	        // destroyed. retainedTrackInfo records that for the load below.
	        pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
	        retainedTrackInfo = pendingTrack != null;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // The restored title is shown right away, before the service connects.
	        if (statusText != null) setTrackTitle(statusText);
	        refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// A missing extra yields -1, which means no automatic start.
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
	    }
	    autoPlayFirst = false;
	    // Only when the manager is not already loading. An expandable playlist is loaded from its
	    // saved file; otherwise the playlist is built here from the four resource arrays and shown
	    // at once.
	    if (!Audio238426_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio238426_track_types, R.array.Audio238426_track_files);
	        if (playlistExpandable) {
	            needRefreshAction = true;
	            // The file may be up to 86,400,000 ms old (24 hours). The age passed is 0 when a
	            // track-info dialog is showing or was pending at recreation.
	            long maxPlaylistAge = showingTrackInfo || retainedTrackInfo ? 0L : 86400000L;
	            loadPlaylist(maxPlaylistAge);
	        } else {
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.folder = "Audio238426/playlist_31";
	            expander = expander.fromResources(this, R.array.Audio238426_track_files, R.array.Audio238426_track_titles, R.array.Audio238426_track_descriptions, R.array.Audio238426_track_types);
	            expander.source = Playlist.PlaylistSource.AUTOMATIC;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = getRepeatMode();
	            expander.ownerClassName = getClass().getName();
	            playlist = expander.build();
	            refreshList();
	        }
	    } else {
	        if (savedInstanceState == null) {
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238426_track_types, R.array.Audio238426_track_files);
            }
            if (Audio238426_PlaylistManager.isExpanding(this)) animateRefreshIcon();
	    }
	    // The volume keys control the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
	}

	/**
	 * For -1, iconColor becomes the toolbar theme's text color, and stays unchanged when the theme
	 * attribute is missing. Otherwise the given color is used. The inactive color is derived from
	 * iconColor through the theme, and every control that exists is tinted with one of the two.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeId);
				iconColor = ThemeUtils.getTextColor(themedContext);
				primaryColor = iconColor;
			}
		} else {
			iconColor = primaryColor;
		}
		iconInactiveColor = iconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeId);
			iconInactiveColor = ThemeUtils.getIconColor(themedContext, iconColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(iconColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(iconColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		// The indicators get the inactive tint here. updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the active tint when their mode is on.
		if (indicator != null) {
			indicator.setColorFilter(iconInactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(iconInactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		label = (TextView)findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(iconColor);
		}
	}

	/**
	 * Looks up the seek bar again because onStop sets it to null. If the service does not play
	 * this playlist, all controls are reset to "no track". Otherwise the bar's range, position,
	 * times and buttons are taken from the service, and the progress loop starts while it plays.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	        if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown, such as an error message, is kept. It is replaced by
                    // the service's text only when no title is set or when it still reads
                    // no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    time = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) time = TimeFormatter.format(duration);
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop. progressTask then keeps reposting
                        // itself for as long as playback continues.
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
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
                        // Only user drags seek, and only while the service plays this playlist.
                        // The time label follows the drag either way.
                        if (!fromUser || audioService == null) return;
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
	    }
	}

	/**
	 * Stores the text even when the view is missing, so the saved state and later comparisons
	 * still see the latest title.
	 */
	private void setTrackTitle(String text) {
	    statusText = text;
	    if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
	    if (titleView != null) {
	        titleView.setText(text);
	    }
	}

	private void setCurrentTimeText(String timeText) {
	    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
	    if (currentTimeView != null) {
	        currentTimeView.setText(timeText);
	    }
	}

	private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

	/**
	 * Makes the label visible again after stopping, so a blink cycle stopped while the label was
	 * hidden does not leave it invisible.
	 */
	private void stopBlinking() {
	    if (blinkTask != null && currentTimeView != null) {
	        blinkTask.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
	    if (primaryColor != -1) {
	        toolbarColor = primaryColor;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null) {
	            musicControls.setBackgroundColor(toolbarColor);
	        }
	    }
	    applyThemeColors(secondaryColor);
	}

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showAsPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showAsPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showAsPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Applies only to expandable playlists. The manager's stored status decides the next step:
	 * EXPANDED expands again, SAVED reloads the file with a 24-hour age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (!playlistExpandable) return;
		AdManager.onActivityRestart();
	    PlaylistStatus playlistStatus = Audio238426_PlaylistManager.readStatus(this);
	    if (playlistStatus == PlaylistStatus.EXPANDED) {
	    	expandPlaylist();
	    } else if (playlistStatus == PlaylistStatus.SAVED) {
	        loadPlaylist(86400000L);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
        // The scroll position is saved here, on every pause, so restoreListPosition can return to
        // it after the next load.
        saveListPosition();
	    retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any info lookup and drops the service reference. Unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // When visible, the share item is pinned to the toolbar with its icon. Otherwise it is
	    // removed from the menu.
	    if (shareVisible) {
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
	    // The refresh item is kept only for playlists that can be refreshed. A spin requested
	    // before the menu existed is started now.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (refreshSpinning) {
	    		animateRefreshIcon();
	    	}
	    } else {
	    	refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null && shuffleModeItem.getSubMenu() != null) {
			MenuItem shuffleModeSubItem = shuffleModeItem.getSubMenu().findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (shuffleModeSubItem != null) shuffleModeSubItem.setChecked(true);
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null && repeatModeItem.getSubMenu() != null) {
			int itemId = R.id.repeat_mode_off;
			switch (getRepeatMode()) {
			case ALL_TRACKS:
				itemId = R.id.repeat_mode_all;
				break;
			case ONE_TRACK:
				itemId = R.id.repeat_mode_single;
				break;
			case OFF:
			default:
				itemId = R.id.repeat_mode_off;
				break;
			}
			MenuItem repeatModeSubItem = repeatModeItem.getSubMenu().findItem(itemId);
			if (repeatModeSubItem != null) repeatModeSubItem.setChecked(true);
		}
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
	        // Saves the scroll position before re-expanding, so the list returns to it when the
	        // expanded playlist arrives.
	        case R.id.refresh:
                saveListPosition();
	        	expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	        	handled = true;
	        	break;
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	handled = true;
                break;
	        // Always shows the no_current_track message and does not scroll to any row.
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
	        // The shuffle entries leave handled false, so the base class also sees these items
	        // after the mode has been set.
	        case R.id.shuffle_mode_on:
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		handled = false;
	            break;
	        case R.id.shuffle_mode_off:
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		handled = false;
	            break;
	        // The repeat entries act only when a playlist exists; otherwise they fall through to
	        // the base class.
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
	        case R.id.share:
	        	// The share text comes from the service's now-playing text plus the URI of a
	        	// remote track. Without a service track it comes from this playlist's current
	        	// item, and as a last resort from the app label.
	        	String nowPlaying = "";
	            if (audioService != null && audioService.hasTrack()) {
	                String title = audioService.getNowPlayingText();
	                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	                	nowPlaying = getString(R.string.listening_to, title);
	                }
	                AudioItem track = audioService.getCurrentItem();
	                if (track != null && track.isRemote()) {
	                	if (nowPlaying.length() > 0) nowPlaying += " ";
	                	nowPlaying += track.uri;
	                }
	            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
	            }
	    		// An empty result is replaced with the listening_to text around the label for
	    		// accentColor, so the share is never sent with an empty body.
	    		if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
	    		startActivity(intent);
	        	handled = true;
	    		break;
	    }
	    return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public void onClick(View v) {
		if (v == null) return;
		int viewId = v.getId();
		// Hands this playlist to the service and asks it to play the playlist's current index, or
		// 0 when there is no playlist, with player type 0. Playback state then returns through
		// AudioServiceReceiver.
		if (viewId == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) return;
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist, it moves to the previous track itself.
			// Otherwise only the screen's selection moves back and the rows are redrawn, and no
			// playback starts.
			if (isPlayingCurrentPlaylist()) {
		        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
		        startService(intent);
		        return;
		    }
		    if (playlist != null) {
		        playlist.previous();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) adapter.notifyDataSetChanged();
		    } else {
		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		} else if (viewId == R.id.next) {
			// Same rule as for previous: the service advances its own playlist, otherwise only the
			// local selection moves, with reason MANUAL.
			if (isPlayingCurrentPlaylist()) {
		        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(intent);
		        return;
		    }
		    if (playlist != null) {
		        playlist.next(Playlist.AdvanceReason.MANUAL);
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) adapter.notifyDataSetChanged();
		    } else {
		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		} else if (viewId == R.id.indicator_shuffle) {
        	// The shuffle button toggles between the two modes. The repeat button cycles OFF,
        	// ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows its toast.
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
		} else if (viewId == R.id.indicator_repeat) {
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

	/**
	 * Checks, in this order, that storage is mounted, a playlist exists, the index is valid and
	 * the track is not a live stream. Each failure shows its own toast and stops. The item, folder
	 * and type are then handed to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int rawPosition, int ringtoneType) {
	    if (!isExternalStorageMounted()) {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	        return;
	    }
	    if (playlist == null) {
	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        return;
	    }
    	int position = rawPosition;
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	    if (item == null) {
	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        return;
	    }
	    if (item.type.isLiveStream()) {
	        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	        return;
	    }
	    boolean isPhone = hasTelephony();
	    // Only the phone ringtone needs telephony. Example: on a Wi-Fi-only tablet an alarm sound
	    // still goes through, while a ringtone shows the Wi-Fi message.
	    if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	        serviceIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
	        serviceIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        serviceIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        startService(serviceIntent);
	    } else {
	        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int type = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(type);
	}

	/**
	 * The group id chooses the action and the item id carries the row position, so
	 * onContextItemSelected can decode both. Invalid positions get no entries, and the info entry
	 * (group 6) is added only for a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
	    if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
	    if (item != null) {
	    	menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    if (notificationSoundEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    if (alarmSoundEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * The row position comes back as the item id, and -1 goes to the base class. Groups 1 to 3
	 * make sure the write-settings permission is held before the storage step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
	    switch (item.getGroupId()) {
	        case 1:
	            if (ringtoneEnabled) {
	                if (canWriteSettings()) {
	                    ensureStoragePermission(1, position);
	                } else {
	                    requestWriteSettingsPermission(1, position);
	                }
	            }
	            break;
	        case 2:
	            if (notificationSoundEnabled) {
	                if (canWriteSettings()) {
	                    ensureStoragePermission(2, position);
	                } else {
	                    requestWriteSettingsPermission(2, position);
	                }
	            }
	            break;
	        case 3:
	            if (alarmSoundEnabled) {
	                if (canWriteSettings()) {
	                    ensureStoragePermission(3, position);
	                } else {
	                    requestWriteSettingsPermission(3, position);
	                }
	            }
	            break;
	        case 4:
	        	// Shares the row's track text. A missing item or playlist shows an error toast and
	        	// sends no intent.
	        	Intent shareIntent = null;
	            if (shareEnabled) {
	            	if (playlist != null) {
	            		AudioItem shareItem = playlist.getItem(position);
	            		if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColor));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
	        // Marks the row as pending and opens the progress dialog. onPrepareDialog for id 3
	        // then starts the lookup for it.
	        case 6:
	            if (playlist != null) {
	            	AudioItem trackInfoItem = playlist.getItem(position);
	            	if (trackInfoItem != null) {
	            		pendingTrack = trackInfoItem;
	            		showDialog(3);
	            	}
	            }
	            break;
	        // Downloads a cacheable, non-live track and plays it when done. The play request is
	        // wrapped in a PendingIntent, which goes to the bound cache service or, without one,
	        // in a DOWNLOAD intent.
	        case 11:
	            if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String itemUrl = audioItem.uri;
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one with the same intent, which would otherwise be reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String downloadTitle = audioItem.title;
                        Intent intent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
                        intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) intent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                        String playlistManagerPrefix = Audio238426_PlaylistManager.getPackagePrefix();
				        intent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (downloadTitle != null && !downloadTitle.isEmpty()) intent.putExtra("com.BelvoBex.extra.TITLE", downloadTitle);
                        Intent loadIntent = Audio238426_PlaylistManager.createLoadIntent(this, "Audio238426_playlist.json");
                        // The manager's load intent for this screen's playlist file travels inside
                        // the play intent as a second PendingIntent with its own request code.
                        intent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemUrl, false, true, playIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.BelvoBex.extra.FROM_URI", itemUrl);
                                serviceIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
	                    } else {
	                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
					}
	            }
	        	break;
	        // Download only, with AUTOPLAY false when the request has to go through an intent.
	        case 12:
	            if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String audioUrl = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.download(audioUrl);
                        } else {
                            Intent serviceIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioUrl);
                            serviceIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
					}
	            }
	            break;
	        // Cancelling needs the bound cache service; without it nothing happens.
	        case 13:
	            if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String audioUrl = audioItem.uri;
                        audioCacheService.cancelDownload(audioUrl);
                    }
	            }
	            break;
	        case 14:
	        case 15:
	        	playTrackAt(position);
	        	getEventName();
	        	getActivityTitleForAnalytics();
	            break;
	        // Pause (16) and stop (17) act only when the row is the service's current track in
	        // this same playlist; otherwise nothing is sent.
	        case 16:
	            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
	            }
	            break;
	        case 17:
	            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
	            }
	        	break;
	        // When the row is the current track, playback seeks to 0 and the cached size is reset.
	        // Any other row only has its cached size reset, and that requires the cache service.
	        // The rows are redrawn only if one of the two happened.
	        case 18:
	            if (audioService != null && playlist != null) {
		            boolean updateRequired = false;
	                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	            		audioService.startIndex = 0;
	            		audioService.setAutoPlay(false);
	                    audioService.seekTo(0);
	        			if (audioCacheService != null) {
	        	            String itemUrl = playlist.getItemUri(position);
		        			audioCacheService.setItemSize(itemUrl, 0);
	        			}
		              	updateRequired = true;
	                } else if (audioCacheService != null) {
	                    String itemUrl = playlist.getItemUri(position);
	                    audioCacheService.setItemSize(itemUrl, 0);
	                    updateRequired = true;
	                }
	                if (updateRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
	            }
	            break;
	        // Deletes the track's cached copy, directly or through a DELETE intent when the cache
	        // service is not bound.
	        case 19:
	            if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String itemUrl = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(itemUrl);
                        } else {
                            Intent serviceIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.BelvoBex.extra.FROM_URI", itemUrl);
                            startService(serviceIntent);
                        }
	                }
	            }
	            break;
	        default:
	            return super.onContextItemSelected(item);
	    }
	    // Every group handled above reports the item as consumed; only unknown groups reach the
	    // base class.
	    return true;
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist selection first, then reads the item through the adapter, which must hold
	 * the same playlist. Without a service or item nothing plays, but the selection has still
	 * moved.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
	        audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
            startService(intent);
	        // Clearing titleView makes the next setTrackTitle look the view up again.
	        titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the play intent when not bound yet. onServiceConnected then refreshes
                // the controls; if already bound, they are refreshed now.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist. Each state
	 * change also redraws all rows, so their status icons follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if (!isPlayingCurrentPlaylist()) return;
	        if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateValue = intent.getStringExtra("com.BelvoBex.extra.STATE");
	    		intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
	    		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
	    		switch (playbackState) {
	                // While preparing, the title comes from the service and the pause button is
	                // shown early; the position is reset to 0:00.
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
	    		    case Stopped:
	                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
	    		        if (seekBar != null) seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                    updatePlayPauseButtons(false);
	                    stopBlinking();
	                    // On stop the title is cleared, unless it already reads no_track.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	    		        break;
	    		    // Paused shows the play button and starts the blink. Preparing, Playing and
	    		    // Stopped stop it again.
	    		    case Paused:
	                	updatePlayPauseButtons(false);
	                    if (blinkTask != null) {
	                        blinkTask.start();
	                    }
	    		        break;
	    		    default:
	    		        break;
	    		}
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a title other than
                // no_track is shown, the new text is replaced with a blank title.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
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
	        final String action = intent.getAction();
	        if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
    }

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. If the service has no playlist, the
		// new one is handed over directly.
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkConsistency();
			// The receivers have already set playlist to newPlaylist. A different service playlist
			// with other contents keeps the service untouched.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) return;
				int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
				// The service's index is kept only if it still points at the item now playing.
				// Otherwise the item is found by indexOf, then by URI, and -1 leaves the selection
				// as it is. Example: index 3 plays "b.mp3", a track was inserted before it,
				// indexOf finds 4, and 4 becomes current.
				if (servicePlaylistIndex == -1 || !newPlaylist.isValidIndex(servicePlaylistIndex) || !AudioItem.areSame(newPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
					AudioItem serviceTrack = audioService.getCurrentItem();
					if (serviceTrack != null) {
						servicePlaylistIndex = newPlaylist.indexOf(serviceTrack);
						if (servicePlaylistIndex == -1) {
							servicePlaylistIndex = newPlaylist.indexOfUri(serviceTrack.uri);
						}
					} else {
						servicePlaylistIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(servicePlaylistIndex)) newPlaylist.setCurrentIndex(servicePlaylistIndex);
			}
			// The new playlist takes over the service's playback state, so its rows show the
			// correct status after the swap.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Takes the manager's results for this screen: loaded and expanded playlists replace the
	 * current one. A failed load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
        	if ("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Worked out before the swap: true when the service has no playlist or holds one
	            // matching the old playlist. Only then is the new playlist forced onto the service
	            // again.
	            boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238426_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes the stored modes, so a reload does not reset the
                    // user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
            		refreshList();
	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	        	    // Writes the loaded playlist back through the manager's save action.
	        	    savePlaylistState();
	        	    if (isPlaying) {
    	                audioService.setPlaylist(playlist);
	            	    audioService.startIndex = 0;
	        	    }
	        	    refreshPlaybackUi();
	        	    if (audioService != null && isPlayingCurrentPlaylist()) {
	        	        AudioService.PlaybackState state = audioService.getState();
	        	        if (state == AudioService.PlaybackState.Paused) {
	        	            if (blinkTask != null) blinkTask.start();
	        	        }
	        	    }
	            }
	        } else if ("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A failed load falls back to expanding the playlist from the resource arrays.
            	expandPlaylist();
	        } else if ("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238426_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
            		refreshList();
	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	        	    if (isPlaying) {
    	                audioService.setPlaylist(playlist);
	            	    audioService.startIndex = 0;
	        	    }
	            }
	            // The spinner stops even when the manager returns no playlist.
	            stopRefreshAnimation();
	        } else if ("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.BelvoBex.Audio238426.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
	            if (status != null) {
		            // valueOf throws for a status name outside PlaylistStatus, so the manager must
		            // send one of its names.
		            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		            switch (playlistStatus) {
		                case ERROR_EXPANDING:
		                    stopRefreshAnimation();
		                	break;
		                default:
		                	break;
		            }
	            }
	        }
	    }
    }

    /**
     * Set in onCreate. Used for registering and unregistering the receivers in onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read on every start, so a change made elsewhere takes effect on
		// return.
		streamType = PodcastPreferences.getPlayerType(this);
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
        // Each receiver is registered only when its field is null, and onStop sets the fields back
        // to null, so registrations and unregistrations always come in pairs.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
		// Until the connection arrives, this shows the reset "no track" state; onServiceConnected
		// then redraws with the service's data.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
	    super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio238426_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
	    // The view references are cleared, so a pending progress tick sees a null seek bar and
	    // stops reposting.
	    titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	    stopBlinking();
	}

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist holder rather than in
	 * the intent. The intent carries only the action and the file name.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.BelvoBex.Audio238426.PlaylistManager.action.SAVE", null, this, Audio238426_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238426_playlist.json");
		Audio238426_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The keys written here must match those read in onCreate. The info dialog's scroll offset is
	 * taken from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    if (pendingTrack != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}

    @Override
	protected void onUserLeaveHint() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Managed dialogs by id. 2 holds the track info, and its view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. 3 is the progress dialog shown during a lookup.
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
	        case 2:
	            LayoutInflater inflater = LayoutInflater.from(this);
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                        showingTrackInfo = false;
	                    }})
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
						public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
	                    }})
	                .create();
	            break;
	        case 3:
	            ProgressDialog progress = new ProgressDialog(this);
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
					public void onCancel(DialogInterface dialog) {
	                    // Cancelling the progress dialog stops the lookup and removes the dialog,
	                    // so the next showDialog(3) builds a fresh one.
	                    if (infoTask != null) {
	                        infoTask.cancel(true);
	                        infoTask = null;
	                        pendingTrack = null;
	                        removeDialog(3);
	                    }
	                }
	            });
	            dialog = progress;
	            break;
	        default:
	    		dialog = super.onCreateDialog(id);
	    		break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it copies the stored fields into the view;
	 * for 3 it starts a lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
	        case 2:
	            // Nothing is filled unless the info dialog should be showing and its view exists.
	            if (!showingTrackInfo || trackInfoView == null) return;
	            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
	                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	            }
	            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
	            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            // Each section's heading, separator and text are shown together when the field has
	            // text, and all hidden together when it is null or empty. Artist, album, year,
	            // shoutcast and description follow the same rule.
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
	                if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
	                if (artistText != null) {
	                    artistText.setText(trackInfoArtist);
	                    artistText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (artistTitle != null) artistTitle.setVisibility(View.GONE);
	                if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
	                if (artistText != null) artistText.setVisibility(View.GONE);
	            }
	            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
	            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
	                if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
	                if (albumText != null) {
	                    albumText.setText(trackInfoAlbum);
	                    albumText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (albumTitle != null) albumTitle.setVisibility(View.GONE);
	                if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
	                if (albumText != null) albumText.setVisibility(View.GONE);
	            }
	            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
	            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
	                if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
	                if (yearText != null) {
	                    yearText.setText(trackInfoYear);
	                    yearText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (yearTitle != null) yearTitle.setVisibility(View.GONE);
	                if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
	                if (yearText != null) yearText.setVisibility(View.GONE);
	            }
	            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
	                if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
	                if (shoutcastText != null) {
	                    shoutcastText.setText(trackInfoShoutcast);
	                    shoutcastText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
	                if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
	                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
	            }
	            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
	                if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
	                if (descriptionText != null) {
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(View.VISIBLE);
	                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
	                        // The scroll is posted, so it runs after the new text has been laid
	                        // out and the saved offset can be reached.
	                        scrollView.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                scrollView.scrollTo(0, trackInfoScrollY);
	                            }
	                            });
	                    }
	                }
	            } else {
	                if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
	                if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
	                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
	            }
	            break;
	        case 3:
	            // Live streams whose URL fails isNewHtml show the empty info at once. Other
	            // streams start StreamInfoTask2, assets are read through AssetInfoTask, and any
	            // other item uses StreamInfoTask on its URI.
	            final AudioItem trackInfoItem = pendingTrack;
	            if (trackInfoItem != null) {
	                if (trackInfoItem.type.isLiveStream()) {
	                    String streamUrl = trackInfoItem.uri;
	                    if (!isNewHtml(streamUrl)) {
	                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
	                    } else {
				            pendingTrack = trackInfoItem;
	                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio238426$16(this, trackInfoItem));
	                        infoTask = streamInfoTask;
	                        streamInfoTask.execute(streamUrl);
	                    }
	                } else {
						pendingTrack = trackInfoItem;
	                    final AudioItem trackInfoItemUrl = trackInfoItem;
	                    TrackInfoCallback infoListener = new Audio238426$17(this, trackInfoItemUrl);
	                    if (trackInfoItem.isAsset()) {
	                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
	                        infoTask = assetInfoTask;
	                        try {
	                            String assetName = trackInfoItem.uri;
	                            // Asset paths are prefixed with the playlist folder. Example: uri
	                            // "a.mp3" with the folder "Audio238426/playlist_31" opens
	                            // "Audio238426/playlist_31/a.mp3".
	                            String folderPrefix = playlist != null ? playlist.folder : "Audio238426/playlist_31";
	                            if (folderPrefix != null && !"".equals(folderPrefix)) {
	                                assetName = folderPrefix + "/" + assetName;
	                            }
	                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
	                            assetInfoTask.execute(assetFileDescriptor);
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                            // If the asset cannot be opened, the lookup is dropped and the
	                            // posted fallback shows the item's own title and description in
	                            // dialog 2.
	                            infoTask = null;
	                            pendingTrack = null;
	                            if (handler != null) {
	                                handler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        removeDialog(3);
	                                        trackInfoTitle = trackInfoItem.title;
	                                        trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = "";
	                                        trackInfoDescription = trackInfoItem.description;
	                                        trackInfoScrollY = 0;
	                                        showingTrackInfo = true;
	                                        showDialog(2);
	                                    }
	                                });
	                            }
	                        }
	                    } else {
	                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
	                        infoTask = streamInfoTask;
	                        streamInfoTask.execute(trackInfoItem.uri);
	                    }
	                }
	            } else if (handler != null) {
	                handler.post(new Audio238426$19(this));
	            }
	            break;
	        default:
	            break;
	    }
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxPlaylistAge. The answer
	 * comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("com.BelvoBex.Audio238426.PlaylistManager.action.LOAD", null, this, Audio238426_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238426_playlist.json");
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Puts a starting playlist with the folder, source, modes and owner class into the manager's
	 * holder. This expander, unlike onCreate's, is not filled from resources. The intent then
	 * carries the four resource array ids for the expansion and asks for a save afterwards.
	 */
	private void expandPlaylist() {
	    Intent intent = new Intent("com.BelvoBex.Audio238426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238426_PlaylistManager.class);
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.folder = "Audio238426/playlist_31";
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getShuffleMode();
	    expander.repeatMode = getRepeatMode();
	    expander.ownerClassName = getClass().getName();
	    Playlist newPlaylist = expander.build();
	    Audio238426_PlaylistManager.setCurrentPlaylist(newPlaylist);
	    intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238426_track_files);
	    intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238426_track_titles);
	    intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238426_track_descriptions);
	    intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238426_track_types);
	    intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238426_playlist.json");
	    intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	    animateRefreshIcon();
	}
	
	/**
	 * Creates the adapter the first time, with this activity as all three listeners, and later
	 * only swaps its playlist. The scroll position is restored after either.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||. The track starts when the service is stopped, or when it
            // is paused on another playlist. Example: paused on this same playlist, nothing
            // starts.
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying) playTrackAt(autoPlayTrack);
            // autoPlayTrack is cleared whether or not playback started, so it is tried only once.
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying) playTrackAt(0);
        } else {
            return;
        }
        autoPlayFirst = false;
	}
	
	/**
	 * If the refresh item does not exist yet, refreshSpinning records the request and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void animateRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Always cleared, so a later onCreateOptionsMenu does not restart a spinner that was
		// already stopped.
		refreshSpinning = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load fills the same content ad container used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// On return from the write-settings screen, a granted permission continues with the
		// storage check for the pending sound type and track. A refusal drops the pending request.
		if (requestCode == CONFIRM_WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type from ensureStoragePermission, and pendingRequestType
		// holds the track index. Example: code 3 granted with pending index 7 sets track 7 as the
		// alarm sound; a refusal does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after any result, including a refusal or an unrelated
		// request code.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

}
