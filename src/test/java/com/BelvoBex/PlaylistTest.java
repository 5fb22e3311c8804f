/*
 * Covers the Playlist model. The tests check a save and load round trip through a file, the
 * expansion of m3u and pls entries fetched from TestServer into their tracks, and how next and
 * previous move under each repeat mode and under shuffle. tracks builds an in-memory playlist of
 * asset entries that needs no network.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String URL = TestServer.BASE_URL;

	/**
	 * Titles are passed as both titles and descriptions, and every type is asset, so expanding
	 * touches no server.
	 */
	private static Playlist tracks(int count) {
		String[] files = new String[count], titles = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("id", "name").expand(files, titles, titles, types).build();
	}

	@Test
	public void saveAndLoadKeepThePlaylistAndItsTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1", "name");
		expander.folder = "Audio1/playlist_1";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.expand(new String[] {"tone.wav", URL + "stream"}, new String[] {"Tone", "Radio"},
				new String[] {"A tone", "A stream"}, new String[] {"asset", "stream"}).build();
		// before is taken just ahead of save, so the stored timestamp must fall between it and the
		// time read after loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.isSameAs(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.size());
		// indexOf finds the saved item in the loaded playlist, so items are expected to match
		// across the two playlists.
		assertEquals(1, loaded.indexOf(saved.getItem(1)));
		assertTrue(loaded.getItem(1).type.isLiveStream());
		assertEquals("A tone", loaded.getItem(0).description);
	}

	@Test
	public void expandsM3uAndPlsIntoTheirTracks() throws Exception {
		TestServer.start();
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
				new String[] {URL + "list.m3u", "tone.wav", URL + "list.pls"}, new String[] {"M3u", "Tone", "Pls"},
				new String[] {"m", "t", "p"}, new String[] {"playlist", "asset", "playlist"}).build();
		// Two list entries and one asset give five tracks. The m3u's two tracks take indices 0 and
		// 1, the asset takes 2, and the pls's two tracks take 3 and 4.
		assertEquals(5, playlist.size());
		assertEquals(URL + "remote.wav", playlist.getItemUri(0));
		assertEquals("Second listed track", playlist.getItem(1).title);
		// A listed track is expected to take the description of the entry it came from, here "m".
		assertEquals("m", playlist.getItem(1).description);
		assertTrue(playlist.getItem(1).isCacheable());
		assertTrue(playlist.getItem(2).isAsset());
		assertEquals(URL + "remote2.wav", playlist.getItemUri(4));
		assertEquals("Second listed track", playlist.getItem(4).title);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tracks(3);
		// The first next lands on index 0, so a new playlist has no current track yet. Without
		// repeat, previous from 0 then fails.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		// At the last track with no repeat, a completed track gives false and the index stays at
		// 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps in both directions: 2 goes to 0 on next, and 0 goes back to 2 on
		// previous.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK repeats only on COMPLETED. A manual next still moves from 1 to 2, and from the
		// last track it fails without wrapping.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffledPlayVisitsEveryTrackOnceFromTheCurrentOne() {
		// other keeps the original order, so hasSameOrder returning false shows the shuffle
		// changed it. With 20 tracks a shuffle that happens to match is very unlikely.
		Playlist playlist = tracks(20);
		Playlist other = tracks(20);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(7);
		playlist.shuffle();
		assertFalse(playlist.hasSameOrder(other));
		Set<Integer> visited = new HashSet<>();
		// Track 7 counts as visited, so 19 successful next calls plus a set size of 20 prove each
		// track came once.
		visited.add(playlist.getCurrentIndex());
		for (int i = 1; i < 20; i++) {
			assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(20, visited.size());
		// With no repeat, play stops after the last shuffled track. With ALL_TRACKS it wraps to
		// the track the shuffle started from, 7.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(7, playlist.getCurrentIndex());
	}
}
