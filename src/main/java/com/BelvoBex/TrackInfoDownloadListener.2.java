package com.BelvoBex;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audio237002 activity;
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio237002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onDownloadResult(DownloadResult result) {
        this.activity.showTrackInfo(item, result);
    }

    @Override
    public void onDownloadError(String contentType, int responseCode) {
        // Only these two error codes keep the returned text
        if (responseCode == -3 ||
                responseCode == -1) {
            // The contentType parameter is what is kept here as the returned text.
            activity.lastBadHtml = contentType;
        }
    }
}
