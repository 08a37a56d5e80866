package com.pellezo.djtrukoleng2020offline;

/**
 * Callback that receives a track for an audio item, or a status message.
 */
final class AudioplayerActivity$16 implements Downloader.Listener {

	final AudioplayerActivity outer;

	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrack(Track track) {
		AudioplayerActivity.access$3300(outer, item, track);
	}

	@Override
	public final void onStatus(String message, int code) {
		// remember the message for these error codes
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}
}
