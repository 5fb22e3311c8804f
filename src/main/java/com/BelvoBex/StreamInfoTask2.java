package com.BelvoBex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (scheme://host:port/7.html) and parses its seven comma-separated
 * values into a {@link TrackInfo2}. On failure the listener hears onError(url, code) and then a null result.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo2> {
	/** The stream server could not be reached or did not answer. */
	private static final int ERROR_IO = -1;
	/** The server answered with something other than a status page (an HTML error page, say). */
	private static final int ERROR_BAD_HTML = -3;

	interface Listener {
		/** @param info the stream's status, or null when it could not be had */
		void onTrackInfo(TrackInfo2 info);

		/** @param url the stream URL the task was given */
		void onError(String url, int code);
	}

	private final Listener listener;

	StreamInfoTask2(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params) {
		String url = params[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Stream servers send the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Reads until read reports the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// onError runs on the background thread, before the null result reaches onTrackInfo on
			// the main thread; listeners must be ready for both threads.
			listener.onError(url, ERROR_IO);
			return null;
		}
		TrackInfo2 info = parse(page);
		if (info == null) {
			listener.onError(url, ERROR_BAD_HTML);
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		listener.onTrackInfo(info);
	}

	/** The page's text without its tags: current,status,peak,max,unique,bitrate,song title; null if it is not that. */
	private static TrackInfo2 parse(String page) {
		// The limit of 7 keeps any commas in the song title: "1,1,5,100,3,128,Song, Live" gives
		// the title "Song, Live". The title itself is not trimmed.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackInfo2(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			// A non-number among the first six values makes the whole page count as bad.
			return null;
		}
	}
}
