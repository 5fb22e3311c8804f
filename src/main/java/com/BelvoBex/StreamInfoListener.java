package com.BelvoBex;

// / <summary> 
/// Display the response from a stream info request. 
/// </summary>
final class StreamInfoListener implements StreamInfoRequest.Listener {
	final Audio238422 owner;
	final AudioItem item;

	StreamInfoListener(Audio238422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audio238422.showStreamInfo(this.owner, this.item, streamInfo);
	}

	@Override
	public final void onError(String htmlResult, int statusCode) {
		// Only these two codes keep the HTML response on the owner; other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
			this.owner.lastBadHtml = htmlResult;
		}
	}
}
