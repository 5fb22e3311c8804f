/*
 * Runs every test once for each screen name listed in screens(), driving that screen the way a
 * person would: tapping rows and buttons, opening the options and context menus, and turning the
 * screen. A Host starts the named screen before each test and closes it after. Expectations come
 * from the screen's own string arrays of titles, descriptions, types and files, which are read in
 * parallel by index. Results are checked through the AudioService and AudioCacheService that the
 * host hands back, through toasts and dialogs, and through a local HttpServer that serves playlist
 * files and status pages on demand.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each job of the guide on each joined screen, through its views, menus and context menu, as a person would,
 * with the Robolectric host doing the device's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/** The joined screens: each screen that joins the build adds its line. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> screens() {
		// Each string is one run of every test, and the run is named by it through "{0}"; the same
		// name picks the screen's resource arrays in array().
		return Arrays.asList(
				"Audio235709",
				"Audio235712",
				"Audio236271",
				"Audio236274",
				"Audio236275",
				"Audio236276",
				"Audio236278",
				"Audio236279",
				"Audio236280",
				"Audio236281",
				"Audio236282",
				"Audio236283",
				"Audio237000",
				"Audio237001",
				"Audio237002",
				"Audio237003",
				"Audio237012",
				"Audio237013",
				"Audio237014",
				"Audio237016",
				"Audio237021",
				"Audio237023",
				"Audio237025",
				"Audio237026",
				"Audio237027",
				"Audio237029",
				"Audio237861",
				"Audio237999",
				"Audio238010",
				"Audio238021",
				"Audio238031",
				"Audio238032",
				"Audio238041",
				"Audio238087",
				"Audio238100",
				"Audio238101",
				"Audio238112",
				"Audio238122",
				"Audio238196",
				"Audio238414",
				"Audio238415",
				"Audio238422",
				"Audio238424",
				"Audio238425",
				"Audio238426"
		);
	}

	/**
	 * The screen parameter of this run, also the prefix of its resource array names.
	 */
	private final String name;
	private Host host;
	/**
	 * The activity started in start(); turn() and recreate() update host.activity, not this field.
	 */
	private Activity screen;

	/**
	 * Receives one name from screens() per run.
	 */
	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void start() throws Exception {
		// A fresh host per test, so no activity or service carries over between tests.
		host = new Host();
		screen = host.start(name);
	}

	@After
	public void close() {
		host.close();
	}

	// 1. open: the playlist shows, with the music controls

	@Test
	public void opensWithItsPlaylistAndControls() {
		// The three arrays line up by index, so the type found at index i in types has its title
		// and description at index i in the others.
		String[] titles = array("titles");
		String[] descriptions = array("descriptions");
		List<String> types = Arrays.asList(array("types"));
		for (String type : new String[] {"asset", "remote", "stream"}) {
			int row = rowOf(type);
			assertEquals(titles[types.indexOf(type)], item(row).title);
			assertEquals(descriptions[types.indexOf(type)], item(row).description);
		}
		// host.describe() is the failure message, so a short list prints what the screen actually
		// holds.
		assertTrue(host.describe(), host.rows().getChildCount() >= 3);
		assertTrue(shown("play") && !shown("pause") && shown("prev") && shown("next"));
		// With no track loaded the seek bar stays disabled until a track plays.
		assertFalse(host.<SeekBar>view("seekbar").isEnabled());
		assertEquals(screen.getString(R.string.no_track), text("track_title"));
	}

	// 2. play, pause, resume, stop, previous, next, seek

	@Test
	public void playsATappedRowAndTheControlsFollow() {
		int row = rowOf("remote");
		host.tapRow(row);
		// waitFor keeps going until the condition holds, because playback starts asynchronously in
		// the service.
		host.waitFor("playing", () -> audio().isPlaying() && shown("pause"));
		assertEquals(item(row).uri, audio().getCurrentItem().uri);
		assertTrue(text("track_title").contains(item(row).title));
		assertFalse(shown("play"));
		SeekBar seekBar = host.view("seekbar");
		assertTrue(seekBar.isEnabled());
		// The served remote track lasts 5000 ms, so the bar's maximum is 5000 and the total shows
		// "0:05".
		assertEquals(5000, seekBar.getMax());
		assertEquals("0:05", text("time_total"));
		// Advancing 2100 ms gives 2.1 s, which shows as whole seconds: "0:02".
		host.advance(2100);
		assertEquals("0:02", text("time_current"));
		// The playing row marks itself with its row_state view.
		assertTrue(host.rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state).isShown());
		host.tapRow(rowOf("stream"));
		// Tapping the stream row switches tracks without stopping first; the wait ends only once
		// the live item is current and playing.
		host.waitFor("the live stream", () -> audio().getCurrentItem().type.isLiveStream() && audio().isPlaying());
		assertTrue(audio().isStreaming());
	}

	@Test
	public void pausesResumesAndStops() {
		int row = rowOf("remote");
		host.tapRow(row);
		host.waitFor("playing", () -> audio().isPlaying());
		host.view("pause").performClick();
		// After pause the play button comes back, and the current index is still the tapped row,
		// as checked after resuming.
		host.waitFor("paused", () -> audio().isPaused() && shown("play"));
		host.view("play").performClick();
		host.waitFor("resumed", () -> audio().isPlaying() && shown("pause"));
		assertEquals(row, audio().getPlaylist().getCurrentIndex());
		// Stop is an options menu item, not a button; afterwards the title is emptied and the time
		// reset.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.waitFor("stopped", () -> audio().isStopped() && shown("play"));
		assertEquals("", text("track_title"));
		assertEquals("0:00", text("time_current"));
	}

	@Test
	public void playsFromThePlayButtonThenNextAndPrevious() {
		host.view("play").performClick();
		host.waitFor("playing", () -> audio().isPlaying());
		// The play button with nothing chosen starts whichever index the service picks, so next
		// and previous are checked relative to it rather than to a fixed row.
		int first = audio().getPlaylist().getCurrentIndex();
		host.view("next").performClick();
		host.waitFor("the next track", () -> audio().getPlaylist().getCurrentIndex() == first + 1 && audio().isPlaying());
		assertTrue(text("track_title").contains(item(first + 1).title));
		host.view("prev").performClick();
		host.waitFor("the previous track", () -> audio().getPlaylist().getCurrentIndex() == first && audio().isPlaying());
	}

	@Test
	public void seeksWhereTheSeekBarIsDragged() {
		host.tapRow(rowOf("remote"));
		host.waitFor("playing", () -> audio().isPlaying());
		SeekBar seekBar = host.view("seekbar");
		// Calling the listener with fromUser true stands in for a drag to 3000 ms; pump() then
		// lets the seek reach the service and the label.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.pump();
		assertEquals(3000, audio().getPosition());
		assertEquals("0:03", text("time_current"));
	}

	// 3. repeat and shuffle, from the indicators and the options menu; they persist

	@Test
	public void repeatCyclesFromItsIndicatorAndMenuAndPersists() {
		// From the starting mode one tap gives ONE_TRACK with its toast, and a second tap gives
		// ALL_TRACKS.
		host.view("indicator_repeat").performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		host.view("indicator_repeat").performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		// The menu sets ONE_TRACK directly; after recreate one more indicator tap gives
		// ALL_TRACKS, which only happens if ONE_TRACK survived the recreate.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		host.controller.recreate();
		host.pump();
		// recreate() makes a new activity, so host.activity must point to it before view() looks
		// anything up.
		host.activity = host.controller.get();
		host.view("indicator_repeat").performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
	}

	@Test
	public void shuffleTurnsOnFromItsIndicatorAndOffFromTheMenuAndPersists() {
		host.view("indicator_shuffle").performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.view("play").performClick();
		host.waitFor("playing", () -> audio().isPlaying());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		host.controller.recreate();
		host.activity = host.controller.get();
		// After recreate the screen binds to the service again, so the test waits until the
		// playlist is back before reading the shuffle mode.
		host.waitFor("the playlist", () -> audio().getPlaylist() != null);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		shadowOf(host.activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
	}

	// 4. track info: the tags of a file, a live stream's status page, the toast when it cannot be had

	@Test
	public void showsTheTagsOfABundledTrack() {
		int row = rowOf("asset");
		contextMenu(row, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		// The asset file is tagged with these artist, album and year values.
		assertEquals("Test Artist", text(info, R.id.artist_text));
		assertEquals("Test Album", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		// The shoutcast status line is only for live streams, so it stays hidden for a bundled
		// file.
		assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
	}

	@Test
	public void keepsTheTagsOfABundledTrackWhenTurned() {
		// the screen is turned while the file's tags are still being read
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(rowOf("asset"), R.string.audio_context_menu_track_info);
		Bundle state = new Bundle();
		host.controller.saveInstanceState(state);
		// With null the default executor is back, so the read started by the turned screen runs.
		ShadowPausedAsyncTask.overrideExecutor(null);
		turn(state);
		assertEquals("Test Artist", text(trackInfo(), R.id.artist_text));
	}

	@Test
	public void showsALiveStreamsStatusPage() {
		// asked after another row's answer was closed with OK, it shows the stream's own
		contextMenu(rowOf("asset"), R.string.audio_context_menu_track_info);
		trackInfo();
		// Closing the first dialog with OK leaves the next dialog found by trackInfo() to be the
		// stream's own.
		host.tapOk();
		int row = rowOf("stream");
		contextMenu(row, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		// The title field joins the row title and the stream's current song with two line
		// separators.
		assertEquals(item(row).title + System.lineSeparator() + System.lineSeparator() + "Test Artist - Live Song",
				text(info, R.id.title_text));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		// The listener line is the formatted string with arguments 3 and 2, as served by the test
		// status page.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
		assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void tellsWhenTrackInfoCannotBeHad() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer server = TestServer.start();
		// The handler signals through asked that the request arrived, then holds the answer until
		// the test counts down answer, so the test picks the moment of the reply.
		server.createContext("/7.html", exchange -> {
			asked.countDown();
			try {
				answer.await();
			}
			catch (InterruptedException e) {
				// The interrupt flag is set again so the server thread still sees it.
				Thread.currentThread().interrupt();
			}
			// A length of -1 tells HttpServer to send no body, so the screen gets a bare 404.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			contextMenu(rowOf("stream"), R.string.audio_context_menu_track_info);
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// the screen is turned just as the answer arrives, before it is shown
			answer.countDown();
			// Busy-waits for up to 10 seconds until the main looper has a queued task, which is
			// the 404 result being posted back.
			long end = System.currentTimeMillis() + 10000;
			while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
				Thread.sleep(1);
			}
			// Runs only that one task, so the rest of handling the failure happens across the
			// turn.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Bundle state = new Bundle();
			host.controller.saveInstanceState(state);
			turn(state);
			// the screen's own words for it
			host.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
		}
		finally {
			// Counting down again releases a handler still waiting if the test failed early; a
			// latch already at zero is unchanged.
			answer.countDown();
			server.removeContext("/7.html");
		}
	}

	// 5. ringtone, notification and alarm sound, with the permissions; a live stream is refused

	@Test
	public void setsARingtoneAfterThePermissions() {
		// MODE_DEFAULT means write settings is not granted yet, so the ringtone request first goes
		// through the settings screen.
		writeSettings(AppOpsManager.MODE_DEFAULT);
		int row = rowOf("asset");
		contextMenu(row, R.string.audio_context_menu_ringtone);
		// the screen asks to be let change the settings, the person agrees and allows it there
		host.tapOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The result comes back only after the mode is set to allowed, the order in which the
		// screen sees the grant.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// then for the storage, which the person allows too
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
		// The ringtone is a copy of the asset file named after the last segment of its uri in the
		// public ringtones folder.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
				new File(item(row).uri).getName()).exists());
	}

	@Test
	public void refusesALiveStreamAsAlarm() {
		// Both permissions are granted up front, so the refusal can only come from the row being a
		// live stream.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(rowOf("stream"), R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	// 6. share

	@Test
	public void sharesATrackFromTheContextMenu() {
		int row = rowOf("remote");
		contextMenu(row, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(row).title));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(row).uri));
	}

	// 7. download, play from the cache, delete

	@Test
	public void downloadsPlaysFromTheCacheAndDeletes() {
		int row = rowOf("remote");
		String uri = item(row).uri;
		// Fetched before the download so the file path and cache state can be checked afterwards.
		AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
		contextMenu(row, R.string.audio_context_menu_download_and_play);
		host.waitFor("playing from the cache", () -> audio().isPlaying() && shown("pause"));
		assertFalse(audio().isStreaming());
		assertEquals(uri, audio().getCurrentItem().uri);
		File file = new File(cache.getFilePath(uri));
		assertTrue(cache.isCached(uri) && file.exists());
		// Playback is stopped before the delete so the cached file is not in use.
		shadowOf(screen).clickMenuItem(R.id.stop);
		contextMenu(row, R.string.audio_context_menu_delete_download);
		host.waitFor("the delete", () -> !file.exists() && !cache.isCached(uri));
		host.tapRow(row);
		host.waitFor("playing", () -> audio().isPlaying());
		// Once deleted, the same row plays from the network again.
		assertTrue(audio().isStreaming());
	}

	// 8. refresh: the screen's playlist manager expands the playlist entry again

	@Test
	public void refreshExpandsThePlaylistEntryAgain() throws Exception {
		refreshServing("the expanded playlist", () -> titles().contains("A track added since"),
				"A track added since", "remote2.wav");
		assertTrue(titles().contains(item(rowOf("remote")).title));
	}

	@Test
	public void refreshKeepsThePlayingTrackWhenTheEntriesMove() throws Exception {
		// Starts the first entry of the served playlist playing before the refresh moves it.
		host.tapRow(titles().indexOf("Second listed track"));
		host.waitFor("playing", () -> audio().isPlaying());
		// the playlist file lists its two tracks the other way round since
		refreshServing("the reordered playlist",
				() -> titles().indexOf("Second listed track") < titles().indexOf("First listed track"),
				"Second listed track", "remote2.wav", "First listed track", "remote.wav");
		int row = titles().indexOf("Second listed track");
		// RecyclerView binds only rows on screen, so the row is scrolled to and pumped before its
		// holder is looked up.
		host.rows().scrollToPosition(row);
		host.pump();
		assertTrue(host.describe(), host.rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state).isShown());
	}

	@Test
	public void aDeferredPlayTakesItsTrackFromTheRefreshedPlaylist() throws Exception {
		int row = titles().indexOf("First listed track");
		String playlistId = audio().getPlaylist().id;
		// the service has lost the playlist when a finished download asks it to play its track; it waits for the list
		audio().setPlaylist(null);
		audio().onStartCommand(new Intent(audio().getPlayAction(), null, screen, AudioService.class)
				.putExtra("com.BelvoBex.extra.TRACK_INDEX", row)
				.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlistId)
				.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(screen, 0, new Intent("none"), 0)), 0, 1);
		refreshServing("the refreshed playlist", () -> audio().isPlaying(), "A track added since", "remote2.wav");
		// The index refers to the refreshed list, so the track at that row is the newly added one.
		assertEquals("A track added since", audio().getCurrentItem().title);
	}

	/** The screen is turned: a new one is made from the state the old one saved. */
	private void turn(Bundle state) {
		// The new controller is built from the old screen's class and intent before the old one is
		// destroyed.
		ActivityController<? extends Activity> turned = Robolectric.buildActivity(screen.getClass(), screen.getIntent());
		host.controller.pause().stop().destroy();
		// setup(state) takes the new activity through create with the saved bundle and on to
		// resume.
		host.controller = turned.setup(state);
		host.activity = turned.get();
	}

	/** Refreshes while the screen's playlist file (pls or m3u) lists these tracks, given as title and file pairs. */
	private void refreshServing(String what, BooleanSupplier done, String... titlesAndFiles) throws Exception {
		// The playlist file is the files entry at the index of type "playlist"; its path is where
		// the server will answer.
		String list = array("files")[Arrays.asList(array("types")).indexOf("playlist")];
		String path = Uri.parse(list).getPath();
		StringBuilder pls = new StringBuilder("[playlist]\n"), m3u = new StringBuilder("#EXTM3U\n");
		for (int i = 0; i < titlesAndFiles.length; i += 2) {
			String title = titlesAndFiles[i], url = TestServer.BASE_URL + titlesAndFiles[i + 1];
			// Entries are numbered from one by pair: pairs at i = 0 and 2 become File1/Title1 and
			// File2/Title2.
			pls.append("File").append(i / 2 + 1).append('=').append(url).append("\nTitle").append(i / 2 + 1).append('=').append(title).append('\n');
			m3u.append("#EXTINF:1,").append(title).append('\n').append(url).append('\n');
		}
		// Four strings give NumberOfEntries=2.
		pls.append("NumberOfEntries=").append(titlesAndFiles.length / 2).append('\n');
		// The screen's file extension picks the format: .pls gets the pls text, anything else the
		// m3u text.
		byte[] body = (list.endsWith(".pls") ? pls : m3u).toString().getBytes();
		HttpServer server = TestServer.start();
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			host.waitFor(what, done);
		}
		finally {
			// The context is removed even on failure, so a later test can register the same path.
			server.removeContext(path);
		}
	}

	// 9. go to the current track, stop from the menu

	@Test
	public void goToCurrentTrackTellsThereIsNone() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// what a person does and sees

	private AudioService audio() {
		return (AudioService) host.service(AudioService.class.getName());
	}

	private String[] array(String kind) {
		// Names like "Audio235709_track_titles" are looked up in the app package.
		return screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_" + kind, "array", Host.PACKAGE));
	}

	private AudioItem item(int row) {
		return (AudioItem) ((PlaylistAdapter) host.rows().getAdapter()).getItem(row);
	}

	/** The row of the screen's first track of that type (asset, remote, stream). */
	private int rowOf(String type) {
		// A type absent from the types array gives index -1 and the array read throws; otherwise
		// the first row with that type's title is returned.
		String title = array("titles")[Arrays.asList(array("types")).indexOf(type)];
		for (int row = 0; row < host.rows().getAdapter().getItemCount(); row++) {
			if (title.equals(item(row).title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title + "\n" + host.describe());
	}

	private boolean shown(String idName) {
		View view = host.view(idName);
		// A view the screen lacks counts as not shown instead of failing.
		return view != null && view.isShown();
	}

	private String text(String idName) {
		return host.<TextView>view(idName).getText().toString();
	}

	private List<String> titles() {
		List<String> titles = new java.util.ArrayList<>();
		for (int row = 0; row < host.rows().getAdapter().getItemCount(); row++) {
			titles.add(item(row).title);
		}
		return titles;
	}

	/** The track info dialog, once the screen shows it. */
	private View trackInfo() {
		// Waits for the support AlertDialog to be both latest and showing, so a dialog still
		// closing is not taken.
		host.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		// A hidden field reads as "", so tests compare hidden text with the empty string.
		return text.isShown() ? text.getText().toString() : "";
	}

	/** What the person sets on the system's "modify system settings" screen for this app. */
	private void writeSettings(int mode) {
		// Sets the app op for this package and uid, which the screen checks before changing
		// ringtones.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				Host.PACKAGE, mode);
	}

	/** Long-presses the row and picks the context menu's item of that title. */
	private void contextMenu(int row, int title) {
		// The menu item is chosen by its displayed title, so the string id is resolved on the
		// screen first.
		host.contextMenu(row, screen.getString(title));
	}
}
