package com.pellezo.djtrukoleng2020offline;

final class TrackDownloadListener implements TrackLoader.Listener {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackDownloadListener(AudioplayerActivity owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		owner.onTrackReady(item, track);
	}

	@Override
	public final void onError(String error, int errCode) {
		// Only unreadable and download errors are stored in owner.lastError. All other codes are
		// ignored.
		switch (errCode) {
			case TrackLoader.ERROR_UNREADABLE :
			case TrackLoader.ERROR_DOWNLOAD :
				owner.lastError = error;
			default :
		}
	}
}
