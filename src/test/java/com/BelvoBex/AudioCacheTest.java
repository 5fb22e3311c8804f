/*
 * Drives the audio cache service, its path map and the ringtone service through intents under
 * Robolectric, with Host standing in for the device. Each test gets a fresh Host and closes it
 * afterwards, which destroys every service instance that Host created. Work is started with
 * startService and finished by Host.waitFor. waitFor hands queued intents to the single live
 * instance of each service and runs the main looper until a condition holds, failing after ten
 * seconds.
 */
package com.BelvoBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Host registers every file under the /www test resources as BASE_URL plus its name, so this
	 * URL stands for /www/remote.wav, the file the download is compared with below.
	 */
	private static final String URL = TestServer.BASE_URL + "remote.wav";
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Builds an explicit intent for the action name under the cache action prefix, always carrying
	 * this URL; callers add the other extras.
	 */
	private Intent start(String action) {
		return new Intent("com.BelvoBex.AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra("com.BelvoBex.extra.FROM_URI", URL);
	}

	/** Download and play, as a screen's context menu starts it; then delete. */
	@Test
	public void downloadPlayFromCacheThenDelete() throws Exception {
		// These are the same instances that Host.pump hands started intents to, so their state
		// reflects the commands sent with startService.
		AudioCacheService service = (AudioCacheService) host.service("com.BelvoBex.AudioCacheService");
		AudioService player = (AudioService) host.service("com.BelvoBex.AudioService");
		player.setPlaylist(new Playlist.PlaylistExpander("list", "list")
				.expand(new String[] {URL}, new String[] {"A"}, new String[] {""}, new String[] {"remote"}).build());
		// Track index 0 is the playlist's only item, the URL being downloaded, so the wrapped PLAY
		// intent plays the downloaded track.
		Intent play = new Intent("com.BelvoBex.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.BelvoBex.extra.TRACK_INDEX", 0);
		host.app.startService(start("DOWNLOAD").putExtra("com.BelvoBex.extra.AUTOPLAY", true)
				.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));
		host.waitFor("the download", () -> service.getCacheItem(URL).state == CacheItem.CacheState.DOWNLOADED);
		// This is read only after the item reaches DOWNLOADED, so the path names the finished
		// file.
		File file = new File(service.getFilePath(URL));
		assertTrue(service.isCached(URL));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		try (InputStream in = getClass().getResourceAsStream("/www/remote.wav")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		host.waitFor("the play", player::isPlaying);
		// The player must be playing the cached copy, not streaming the URL.
		assertFalse(player.isStreaming());

		host.app.startService(start("DELETE"));
		host.waitFor("the delete", () -> !file.exists() && !service.isCached(URL));
		// After a delete, the item is back in READY rather than removed.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(URL).state);
	}

	/** A change made while the cache is being saved is written by the next save of the changes. */
	@Test
	public void savesAChangeMadeWhileSaving() throws Exception {
		AudioCacheService service = (AudioCacheService) host.service("com.BelvoBex.AudioCacheService");
		// A one-element array lets the anonymous receiver increment a count the test can read.
		int[] saves = {0};
		IntentFilter saved = new IntentFilter("com.BelvoBex.AudioCache.broadcast.SAVED");
		// An intent filter matches only intents whose categories it all lists, so the default
		// category is added too.
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				saves[0]++;
			}
		}, saved);
		Intent save = start("SAVE_CACHE").putExtra("com.BelvoBex.extra.FILENAME", "audio_cache.dat")
				.putExtra("com.BelvoBex.extra.ONLY_IF_CHANGED", true);
		service.setItemStatus(URL, CacheItem.CacheState.STREAMING);
		// Called directly with start id 1, so the save begins at once instead of waiting for
		// Host.pump.
		service.onStartCommand(save, 0, 1);
		// the track plays a moment later, while the cache is being saved
		Thread.sleep(10);
		service.setItemStatus(URL, CacheItem.CacheState.PLAYING);
		host.waitFor("the save", () -> saves[0] == 1);
		// ONLY_IF_CHANGED is set, so a second SAVED broadcast shows that the PLAYING change was
		// still counted as unsaved after the first save.
		host.app.startService(save);
		host.settle();
		assertEquals(2, saves[0]);
	}

	@Test
	public void filePathRules() {
		// The map gets the default size and null as its second argument.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		String path = map.createPath(URL);
		map.setPath(URL, path);
		assertEquals(path, map.getFilePath(URL));
		// A lookup by the stored path or by its bare file name finds the same entry as a lookup by
		// URL.
		assertEquals(path, map.getFilePath(path));
		assertEquals(path, map.getFilePath(new File(path).getName()));
		assertEquals("", map.getFilePath(""));
		assertFalse(map.getFilePath("http://127.0.0.1:18089/other.wav").equals(path));
	}

	@Test
	public void setsNotificationSound() {
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM",
						new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET))
				.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", "Audio235712/playlist_1")
				.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		host.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("The notification sound is set.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"tone.wav").exists());
		// Host.MediaStore numbers inserted rows from 1, so the first insert returns the insert URI
		// with "/1" appended, which is the URI expected here.
		assertEquals("content://media/external/audio/media/1",
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION)));
	}
}
