/*
 * Passes a finished download's result to the player together with its track, and keeps the error
 * message only for certain result codes.
 */
package com.pellezo.djtrukoleng2020offline;

final class TrackLoadCallback implements Downloader.DownloadCallback {

	final Audioplayer_1611712118_275a0119fa outer;
	final AudioItem track;
	TrackLoadCallback(Audioplayer_1611712118_275a0119fa outer, AudioItem track) { this.outer = outer; this.track = track; }

	@Override
	public final void onResult(TrackResult result) {
		Audioplayer_1611712118_275a0119fa.access$3300(outer, track, result);
	}

	@Override
	public final void onError(String message, int resultCode) {
		// Only codes -3 and -1 store the message. Any other code leaves lastErrorMessage
		// unchanged.
		if (resultCode == -3 
				|| resultCode == -1) {
			outer.lastErrorMessage = message;
		}
	}
}
