package com.BelvoBex;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio236274 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio236274 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void onDownloaded(DownloadResult r) {
		// Hands the downloaded result for this item back to the activity.
		Audio236274.access$3300(activity, item, r);
	}
	
	@Override
	final public void onError(String badHtml, int iReturnCode) {
		// Only return codes -3 and -1 keep the HTML; other errors are ignored without feedback.
		if (iReturnCode == -3 || iReturnCode == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}
