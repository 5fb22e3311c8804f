/*
 * Runs the two track-info tasks against local HTTP endpoints and Robolectric's metadata retriever,
 * recording everything their listeners receive in heard. StreamInfoTask2 turns a server status
 * page into a TrackInfo2. On failure it reports onError with a negative code and then delivers a
 * null info. StreamInfoTask reads artist, album and year tags, or delivers null when the source
 * cannot be read.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<Object> heard = new ArrayList<>();

	private final StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener() {
		@Override
		public void onTrackInfo(TrackInfo2 info) {
			heard.add(info);
		}

		@Override
		public void onError(String url, int code) {
			heard.add(url + " " + code);
		}
	};

	/**
	 * get blocks until the background work ends, and idling the main looper then runs any listener
	 * calls posted there, before the asserts read heard.
	 */
	private void run(TrackInfoTask<String, ?> task, String url) throws Exception {
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageIsParsedIntoItsFields() throws Exception {
		TestServer.start();
		run(new StreamInfoTask2(listener), TestServer.BASE_URL + "stream");
		assertEquals(1, heard.size());
		TrackInfo2 info = (TrackInfo2) heard.get(0);
		// The expected numbers and song title are those in the page the test server returns for
		// this stream.
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(12, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Test Artist - Live Song", info.getSongTitle());
	}

	@Test
	public void htmlPageIsBadHtmlThenNull() throws Exception {
		// Port 0 lets the system choose a free port. Only /7.html gets a handler, which returns an
		// HTML page with status 200, and the test expects code -3 for this URL followed by a null
		// info.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body><h1>Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		try {
			run(new StreamInfoTask2(listener), url);
		} finally {
			server.stop(0);
		}
		assertEquals(2, heard.size());
		assertEquals(url + " -3", heard.get(0));
		assertNull(heard.get(1));
	}

	@Test
	public void unreachableServerIsIoErrorThenNull() throws Exception {
		String url;
		// Binding port 0 and closing the socket again leaves a port nothing listens on, so the
		// connection fails and the task is expected to report -1.
		try (ServerSocket closed = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		}
		run(new StreamInfoTask2(listener), url);
		assertEquals(2, heard.size());
		assertEquals(url + " -1", heard.get(0));
		assertNull(heard.get(1));
	}

	@Test
	public void tagsAreReadFromTheSource() throws Exception {
		String url = TestServer.BASE_URL + "remote.wav";
		// The shadow retriever returns these tags when the task sets exactly this URL as its
		// source.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		run(new StreamInfoTask(heard::add), url);
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals("An Artist", info.artist);
		assertEquals("An Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void unreadableSourceGivesNullTags() throws Exception {
		String url = TestServer.BASE_URL + "missing.wav";
		// Setting this source now throws, so the task gets no tags and delivers a single null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		run(new StreamInfoTask(heard::add), url);
		assertEquals(1, heard.size());
		assertNull(heard.get(0));
	}
}
