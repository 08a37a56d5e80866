/*
 * Fills the player's track-info fields from a lookup result, clears the comment, marks the data
 * ready and shows dialog 2 in place of dialog 3.
 */
package com.pellezo.djtrukoleng2020offline;

final class TrackInfoCallback implements DialogCallback {
	
	final Audioplayer_1611712118_275a0119fa outer;
	final AudioItem track;
	TrackInfoCallback(Audioplayer_1611712118_275a0119fa outer, AudioItem track) { this.outer = outer; this.track = track; }

	@Override
	public final void onTrackInfo(PlaylistInfo info) {
		outer.removeDialog(3);
		Audioplayer_1611712118_275a0119fa.access$5300(outer);
		outer.trackInfoTitle = track.title;

		// set up track info
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// With no info, these fields become empty strings while the title and location still
			// come from the track.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";					
		}
		outer.trackInfoComment = "";
		outer.trackInfoLocation = track.location;				

		Audioplayer_1611712118_275a0119fa.access$5100(outer);

		// Set only after every field is filled.
		outer.trackInfoReady = true;
		Audioplayer_1611712118_275a0119fa.access$5500(outer);
		outer.showDialog(2);		
	}
}
