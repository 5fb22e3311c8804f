/*
 * Drives AudioService directly, without Host. The service is built by Robolectric, each command is
 * passed to onStartCommand on the test thread, and the main looper is then idled. Every local
 * broadcast the service sends is recorded as its action suffix plus one extra. The three remote
 * files are given ShadowMediaPlayer durations of 1000 ms with no preparation delay. Nothing is
 * fetched, and a track ends after one second of looper time.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String[] FILES = {"http://127.0.0.1/a.wav", "http://127.0.0.1/b.wav", "http://127.0.0.1/c.wav"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.BelvoBex.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Takes the first extra present, in this order: STATE, then ERROR_MESSAGE, then
				// NOW_PLAYING_TEXT. For example, "STATE_CHANGED Playing", or "TRACK_CHANGED" alone
				// when none is set.
				String extra = intent.getStringExtra("com.BelvoBex.extra.STATE");
				extra = extra != null ? extra : intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
				extra = extra != null ? extra : intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
				broadcasts.add(intent.getAction().substring("com.BelvoBex.broadcast.".length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		for (String file : FILES) {
			// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so the shadow
			// player is prepared as soon as the looper runs.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		playlist = new Playlist.PlaylistExpander("list", "list")
				.expand(FILES, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"})
				.build();
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
	}

	/**
	 * A negative index leaves TRACK_INDEX out of the intent. Only the broadcasts sent by this one
	 * command are returned, as a copy that later clears cannot change.
	 */
	private List<String> send(String action, int trackIndex) {
		broadcasts.clear();
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling runs the posted preparation and completion callbacks, so their broadcasts are
		// already recorded when send returns.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(broadcasts);
	}

	@Test
	public void playPauseResumeStop() {
		// Order of the broadcasts when playing from stopped: text first, then Preparing, the track
		// change, and Playing.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing"),
				send(service.getPlayAction(), 1));
		assertEquals(1000, service.getDuration());
		assertEquals("B", service.getNowPlayingText());
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
		// Resuming a paused track sends only the state change, with no new text or track change.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
		assertEquals(-1, service.getPosition());
		// The test passes only if seeking after stop does not throw.
		service.seekTo(0);
	}

	@Test
	public void nextPreviousAndTrackEndAtTheEndsFollowTheRepeatMode() {
		// per mode: the track after next on the last, after previous on the first, and after the last ends (-1: stopped)
		Object[][] cases = {
				{Playlist.RepeatMode.OFF, 2, 0, -1},
				{Playlist.RepeatMode.ONE_TRACK, 2, 0, 2},
				{Playlist.RepeatMode.ALL_TRACKS, 0, 2, 0}};
		for (Object[] expected : cases) {
			service.setRepeatMode((Playlist.RepeatMode) expected[0]);
			send(service.getPlayAction(), 2);
			send(service.getNextAction(), -1);
			assertEquals(expected[0] + " next", expected[1], playlist.getCurrentIndex());
			send(service.getPlayAction(), 0);
			send(service.getPrevAction(), -1);
			assertEquals(expected[0] + " previous", expected[2], playlist.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getState());

			send(service.getPlayAction(), 2);
			// Advances the clock by the full 1000 ms duration, so track 2 completes and the repeat
			// mode decides what follows.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			int track = (Integer) expected[3];
			assertEquals(expected[0] + " end", track == -1 ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing,
					service.getState());
			if (track != -1) {
				assertSame(playlist.getItem(track), service.getCurrentItem());
			}
		}
	}

	@Test
	public void unplayableSourceReportsErrorAndStops() {
		// The shadow player throws this IOException when FILES[0] is set as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("unplayable"));
		List<String> sent = send(service.getPlayAction(), 0);
		// Only the last two broadcasts are checked: Stopped, then the error text.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_could_not_load_track)),
				sent.subList(sent.size() - 2, sent.size()));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void deferredPlayLoadsItsPlaylistThenPlays() {
		// Without a playlist, PLAY must first start the playlist manager's LOAD through the
		// PendingIntent it carries.
		service.setPlaylist(null);
		Intent load = new Intent("com.BelvoBex.Audio235709.PlaylistManager.action.LOAD").setClassName(app, "com.BelvoBex.Audio235709_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.BelvoBex.extra.TRACK_INDEX", 1)
				.putExtra("com.BelvoBex.extra.PLAYLIST_ID", "list")
				.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", "com.BelvoBex.Audio235709.PlaylistManager.")
				.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		// The service waits in Preparing until the playlist is delivered.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());

		// Delivering the playlist through the static callback and idling the looper is what starts
		// the deferred track 1.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}
}
