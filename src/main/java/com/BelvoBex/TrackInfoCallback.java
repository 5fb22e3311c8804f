package com.BelvoBex;

/** Receives the tags that {@link AssetInfoTask} or {@link StreamInfoTask} read, on the main thread. */
interface TrackInfoCallback {
	/** @param info the tags, or null when the source could not be read */
	void onTrackInfo(TrackInfo info);
}
