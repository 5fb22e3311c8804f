package com.BelvoBex;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL and hands them to its callback (null when they cannot be read). */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map selects the URL form of setDataSource; any failure to open or read
			// the source ends in a null result below.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return read(retriever);
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, the failed ones included, so no retriever stays open after the
			// task.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/**
	 * Each tag is null when the source lacks it; nothing is checked or defaulted here.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// already released or never opened
		}
	}
}
