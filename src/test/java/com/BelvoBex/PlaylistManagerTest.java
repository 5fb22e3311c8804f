/*
 * Drives the playlist manager service by calling onHandleIntent directly with expand and load
 * intents, and checks the local broadcasts it sends back. setUp registers one receiver for all
 * five result actions. handle clears the collected list, runs the intent, idles the main looper so
 * queued broadcasts are delivered, and returns the last one. expand installs a current playlist
 * that carries only a folder, then asks for the track arrays to be expanded and saved to FILENAME,
 * and load reads that file back with a maximum age. TestServer is started first because expanding
 * fetches list files from it.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio235709's PlaylistManager, driven intent by intent as the screen drives it, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILENAME = "Audio235709_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Audio235709_PlaylistManager manager;

	@Before
	public void setUp() {
		manager = Robolectric.setupService(Audio235709_PlaylistManager.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {Audio235709_PlaylistManager.PLAYLIST_LOADED_BROADCAST,
				Audio235709_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST, Audio235709_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST,
				Audio235709_PlaylistManager.PLAYLIST_SAVED_BROADCAST, Audio235709_PlaylistManager.ERROR_BROADCAST})
			filter.addAction(action);
		// An intent matches a filter only if every category it carries is in the filter, so
		// broadcasts carrying the default category still get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Only the last broadcast is returned, but earlier ones stay in the list. The first test reads
	 * the expanded broadcast at index 0 that way, and the call throws if nothing was sent.
	 */
	private Intent handle(Intent intent) {
		broadcasts.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent expand() {
		// Only the folder is set, and the load test later checks that it survives the save and
		// load round trip.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(manager);
		skeleton.folder = "Audio235709/playlist_9";
		Audio235709_PlaylistManager.setCurrentPlaylist(skeleton.build());
		Intent intent = new Intent(Audio235709_PlaylistManager.EXPAND_ACTION, null, manager, Audio235709_PlaylistManager.class);
		intent.putExtra(Audio235709_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Audio235709_track_files);
		intent.putExtra(Audio235709_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Audio235709_track_titles);
		intent.putExtra(Audio235709_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio235709_track_descriptions);
		intent.putExtra(Audio235709_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Audio235709_track_types);
		intent.putExtra(Audio235709_PlaylistManager.FILENAME_EXTRA, FILENAME);
		// Saving after expanding is why expand returns the saved broadcast, with the expanded one
		// sent before it.
		intent.putExtra(Audio235709_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
		return handle(intent);
	}

	private Intent load(long maxAge) {
		Intent intent = Audio235709_PlaylistManager.createLoadIntent(manager, FILENAME);
		intent.putExtra(Audio235709_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, maxAge);
		return handle(intent);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(Audio235709_PlaylistManager.STATUS_EXTRA);
	}

	@Test
	public void expandFetchesThePlaylistFileThenSavesAndLoadReadsItBack() throws Exception {
		TestServer.start();
		assertEquals(Audio235709_PlaylistManager.PLAYLIST_SAVED_BROADCAST, expand().getAction());
		assertEquals(Audio235709_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST, broadcasts.get(0).getAction());
		Playlist expanded = Audio235709_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, expanded.size());
		assertEquals("Second listed track", expanded.getItem(4).title);

		Intent loaded = load(DAY);
		assertEquals(Audio235709_PlaylistManager.PLAYLIST_LOADED_BROADCAST, loaded.getAction());
		// The loaded playlist's id is expected to be the class name of the context the expander
		// was built with.
		assertEquals(manager.getClass().getName(), loaded.getStringExtra(Audio235709_PlaylistManager.PLAYLIST_ID_EXTRA));
		assertEquals("Audio235709/playlist_9", Audio235709_PlaylistManager.getCurrentPlaylist().folder);
		assertEquals(PlaylistStatus.FRESH, Audio235709_PlaylistManager.readStatus(manager));
	}

	@Test
	public void loadRejectsAMissingAnOldOrAFutureFile() throws Exception {
		TestServer.start();
		// No file exists before any expand, so the status extra is expected to read NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND.name(), status(load(DAY)));
		expand();
		File file = new File(manager.getFilesDir(), FILENAME);
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// An age of DAY + 60000 puts the timestamp one day and one minute back, past the one-day
		// limit, and -3600000 puts it an hour in the future. Both are expected to be refused as
		// STALE.
		for (long age : new long[] {DAY + 60000, -3600000}) {
			// The first line of the saved file holds the save time in milliseconds, so rewriting
			// only that line changes the file's age and leaves the playlist itself intact.
			lines.set(0, Long.toString(System.currentTimeMillis() - age));
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			Intent notLoaded = load(DAY);
			assertEquals(Audio235709_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST, notLoaded.getAction());
			assertEquals(PlaylistStatus.STALE.name(), status(notLoaded));
		}
		// The file still carries the future timestamp here, yet a maximum age of 0 is expected to
		// load it, so zero turns the age check off.
		assertEquals(Audio235709_PlaylistManager.PLAYLIST_LOADED_BROADCAST, load(0).getAction());
	}

	@Test
	public void expandReportsAnErrorWhenThePlaylistFileCannotBeFetched() throws Exception {
		HttpServer server = TestServer.start();
		// HttpServer picks the longest matching context, so this handler overrides the shared "/"
		// file handler and answers 404 with no body. It is removed in finally because the server
		// is static and shared with other tests.
		server.createContext("/list.m3u", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			Intent error = expand();
			assertEquals(Audio235709_PlaylistManager.ERROR_BROADCAST, error.getAction());
			assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status(error));
		} finally {
			server.removeContext("/list.m3u");
		}
	}
}
