/*
 * Passes stream info results for one item to Audio237025: track info opens its info dialog, and
 * errors with status -3 or -1 keep their content in lastErrorHtml.
 */
package com.BelvoBex;

final class Audio237025DownloadListener implements StreamInfoTask2.Listener {
	final Audio237025 audio;
	final AudioItem item;

	Audio237025DownloadListener(Audio237025 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(String content, int status) {
		if (status == -3 || status == -1) {
			audio.lastErrorHtml = content;
		}
	}
}
