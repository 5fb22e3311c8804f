package com.BelvoBex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset track and hands them to its callback (null when they cannot be read). */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// try-with-resources closes the descriptor on every path, including when setDataSource
		// throws.
		try (AssetFileDescriptor afd = params[0]) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamInfoTask.read(retriever);
		} catch (Exception e) {
			return null;
		} finally {
			// The descriptor is closed before this release runs.
			StreamInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
