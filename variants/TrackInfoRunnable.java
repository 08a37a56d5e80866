/*
 * Fills the player's track-info fields using only the track's title and location, leaves the other
 * fields empty, then marks them ready and swaps dialog 3 for dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

final class TrackInfoRunnable implements Runnable {

	final Audioplayer_1611712118_275a0119fa outer;
	final AudioItem track;
	TrackInfoRunnable(Audioplayer_1611712118_275a0119fa outer, AudioItem track) { this.outer = outer; this.track = track; }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1611712118_275a0119fa.access$5300(outer);
		Audioplayer_1611712118_275a0119fa.access$5500(outer);
		outer.trackInfoTitle = track.title;

		// no track info; use empty fields
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoLocation = track.location;		

		Audioplayer_1611712118_275a0119fa.access$5100(outer);

		// Set only after every field is filled, just before the dialog is shown.
		outer.trackInfoReady = true;
		outer.showDialog(2);		
	}
}
