package com.BelvoBex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, one at a time, with a MediaPlayer: bundled
 * assets from the playlist's asset folder, remote files and live streams. The screens send it the
 * play, pause, stop, previous and next actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PLAY_ACTION = "com.BelvoBex.audio.action.PLAY";
	private static final String PAUSE_ACTION = "com.BelvoBex.audio.action.PAUSE";
	private static final String STOP_ACTION = "com.BelvoBex.audio.action.STOP";
	private static final String PREV_ACTION = "com.BelvoBex.audio.action.PREVIOUS";
	private static final String NEXT_ACTION = "com.BelvoBex.audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, touched on the main thread only; null when none runs. */
	private static AudioService instance;

	/** Written by the screens whenever they hand over a playlist; the service does not read it. */
	public int startIndex;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText = "";
	private boolean streaming;
	/** Set by a deferred play; a screen that takes over clears it, so the service does not start on its own. */
	private boolean autoPlay;
	/** The id of the playlist a deferred play waits for, and the track to play from it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/** The playlist manager could not load the playlist a deferred play waits for. */
	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a deferred play still waiting acts on a manager failure; otherwise the
			// broadcast is ignored.
			if (pendingPlaylistId != null) {
				// Cleared before fail, because fail's stop leaves the pending play and the
				// receiver alone.
				clearPendingPlay();
				fail(R.string.error_no_playlist);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from API 26 on; older devices post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the manager receiver, so no late failure broadcast reaches a destroyed
		// service.
		clearPendingPlay();
		releasePlayer();
		// With instance null, deliver drops playlists that arrive after the service is gone.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as an unknown action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (PLAY_ACTION.equals(action)) {
			play(intent);
		}
		else if (PAUSE_ACTION.equals(action)) {
			// Ignored in every other state: in Stopped player is null, and in Preparing it is not
			// yet prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (STOP_ACTION.equals(action)) {
			// Also ends a deferred play, so a playlist that loads later does not start playback.
			clearPendingPlay();
			stop();
		}
		else if (PREV_ACTION.equals(action)) {
			// With no playlist, or when previous() returns false, playback is left as it is.
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (NEXT_ACTION.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// After the system kills the service it is not restarted; it stays stopped until the next
		// command.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the service's playlist from its start, or resumes it when it is the
	 * paused track. A play sent by the download service names the playlist it is for; when the
	 * service holds another one (or none, because the screen and the service were gone), it
	 * sends the playlist manager's load request and plays the track once the manager has
	 * loaded that playlist.
	 */
	private void play(Intent intent) {
		// Any earlier deferred play is dropped, so only the newest play waits for its playlist.
		clearPendingPlay();
		// -1 means no track was named.
		int index = intent.getIntExtra("com.BelvoBex.extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra("com.BelvoBex.extra.PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT");
		// Deferred only when both the id and the load intent came, and the service holds another
		// playlist or none.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The old playlist's track stops at once; the state shows Preparing until the new
			// playlist arrives.
			releasePlayer();
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			// A screen that takes over meanwhile clears this with setAutoPlay(false);
			// playlistAvailable then stops instead of playing.
			autoPlay = true;
			String prefix = intent.getStringExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX");
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			// Registered before loadIntent.send(), so a failure broadcast that comes back quickly
			// is not missed.
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			String title = intent.getStringExtra("com.BelvoBex.extra.TITLE");
			// The title from the intent stands in until the track's own is set by playTrack.
			setNowPlayingText(title != null ? title : "");
			setState(PlaybackState.Preparing);
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				// A cancelled load intent can never bring the playlist, so the deferred play ends
				// here with an error.
				clearPendingPlay();
				fail(R.string.error_no_playlist);
			}
		}
		else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
			player.start();
			setState(PlaybackState.Playing);
		}
		else {
			// Play with no track chosen starts the first one in play order.
			if (index == -1 && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				index = playlist.getCurrentIndex();
			}
			// With no playlist or an index out of range, playTrack fails and the service stops.
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		// The previous player is released first, so the service holds at most one MediaPlayer.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			fail(R.string.error_no_playlist);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Falls back to the uri when the title is null or empty.
		setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
		setState(PlaybackState.Preparing);
		// Sent before preparing, so the screens learn the new track at once, not only when it
		// starts.
		broadcastManager.sendBroadcast(new Intent("com.BelvoBex.broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Listeners go on before prepareAsync, so neither the prepared nor an error callback is
		// missed.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// For folder "music" and uri "a.mp3" the path is "music/a.mp3"; with a null or
				// empty folder it is the uri alone.
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				// setDataSource(AssetFileDescriptor) exists from API 24; before that the offset
				// and length are passed, since an asset may sit inside a larger file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					player.setDataSource(fd);
				}
				else {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				// The descriptor may be closed once setDataSource has returned.
				fd.close();
				streaming = false;
			}
			else {
				// A remote file downloaded for offline play is played from the cache.
				String cachedPath = AudioCacheMap.createPath(currentItem.uri);
				// Streams whenever no cached copy exists at the cache path.
				streaming = !new File(cachedPath).exists();
				player.setDataSource(streaming ? currentItem.uri : cachedPath);
			}
			// Preparing goes on in the background; onPrepared starts playback and failures come to
			// onError.
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail(R.string.error_could_not_load_track);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** Stops, then tells the screens why, so that the message stays shown after the stop. */
	private void fail(int messageId) {
		stop();
		Intent intent = new Intent("com.BelvoBex.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.ERROR_MESSAGE", getString(messageId));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void clearPendingPlay() {
		pendingPlaylistId = null;
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Intent intent = new Intent("com.BelvoBex.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.STATE", newState.name());
		intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(intent);
		// Every state change refreshes the notification, or drops it on Stopped.
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	/** While a track is on, the service runs in the foreground; its notification reopens the playlist's screen. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// true also removes the notification.
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name));
		// ownerClassName names the screen class to reopen; without one the notification opens
		// nothing.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts at once: a pause during Preparing was ignored, so nothing here can hold it back.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist picks the next one by its play order and repeat mode. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error handled, so the MediaPlayer does not also call
		// onCompletion.
		fail(R.string.error_could_not_load_track);
		return true;
	}

	/** Called by the playlist managers' worker threads when they have loaded a playlist (which may be null). */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/** Called by the playlist managers' worker threads with the playlist they have just expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	private static void deliver(final Playlist playlist) {
		// Posted to the main thread, where instance and the service's fields are touched.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A null playlist (a failed load) is dropped here; its failure comes through the
				// manager's broadcast instead.
				if (instance != null && playlist != null) {
					instance.playlistAvailable(playlist);
				}
			}
		});
	}

	/** Completes a deferred play when its playlist has come, unless a screen has taken over meanwhile. */
	private void playlistAvailable(Playlist loaded) {
		// A playlist of another id, or one arriving with no play pending, is ignored; a null id
		// never matches.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			clearPendingPlay();
			if (autoPlay) {
				playlist = loaded;
				playTrack(pendingTrackIndex);
			}
			else {
				// With autoPlay cleared the waiting Preparing state ends in a stop.
				stop();
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Never starts playback: only a play action does. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when the track is prepared, so that its position, duration and title mean something. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** True when the current track comes over the network rather than from the device. */
	public boolean isStreaming() {
		return streaming;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in the current track in ms, or -1 when no track is prepared. */
	public int getPosition() {
		// getCurrentPosition is only read on a prepared player.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The length of the current track in ms, or -1 when it is unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		// A live stream has no fixed length, so it reports -1 even when prepared.
		return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	/** Seeks the prepared track; with none prepared there is nothing to seek. */
	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			Intent intent = new Intent("com.BelvoBex.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.BelvoBex.extra.SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/** The service's playlist follows this mode at the end of each track. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return PLAY_ACTION;
	}

	public String getPauseAction() {
		return PAUSE_ACTION;
	}

	public String getStopAction() {
		return STOP_ACTION;
	}

	public String getPrevAction() {
		return PREV_ACTION;
	}

	public String getNextAction() {
		return NEXT_ACTION;
	}
}
