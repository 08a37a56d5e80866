package com.pellezo.djtrukoleng2020offline;

/**
 * Shows the details dialog without track info.
 */
final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity outer;

	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as with null details, but access$5500 runs before the fields are set rather
		// than after.
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsFormat = "";
		outer.detailsCopyright = "";
		outer.detailsLicense = "";
		outer.detailsFileName = item.fileName;
		AudioplayerActivity.access$5100(outer);
		outer.detailsAvailable = true;
		outer.showDialog(2);
	}
}
