/*
 * When track info arrives, it removes dialog 3 and fills the activity's detail fields from the
 * item and the info, using empty strings when the info is null. It then marks the details
 * available and shows dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

/**
 * Receives track info and shows the details dialog.
 */
final class AudioplayerActivity$17 implements DetailsCallback {

	final AudioplayerActivity outer;

	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		outer.detailsTitle = item.title;
		if (details != null) {
			outer.detailsArtist = details.artist;
			outer.detailsFormat = details.format;
			outer.detailsCopyright = details.copyright;
		} else { // details unavailable
			outer.detailsArtist = "";
			outer.detailsFormat = "";
			outer.detailsCopyright = "";
		}
		// No license is taken from the info, so it is always empty.
		outer.detailsLicense = "";
		outer.detailsFileName = item.fileName;
		AudioplayerActivity.access$5100(outer);
		outer.detailsAvailable = true;
		AudioplayerActivity.access$5500(outer);
		outer.showDialog(2);
	}
}
