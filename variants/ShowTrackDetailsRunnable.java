/*
 * Shows the details dialog for one AudioItem on Audioplayer_1602516496_53981c9a42 with only title
 * and source filled: it closes dialog 3, resets and prepares the details state, blanks the other
 * fields, refreshes the details, flags them as requested and shows dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

final class ShowTrackDetailsRunnable implements Runnable {
	ShowTrackDetailsRunnable(Audioplayer_1602516496_53981c9a42 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1602516496_53981c9a42.resetTrackInfoRequest(this.outer);
		Audioplayer_1602516496_53981c9a42.prepareTrackDetailsDialog(this.outer);
		this.outer.detailsTitle = this.item.title;
		this.outer.detailsArtist = "";
		this.outer.detailsAlbum = "";
		this.outer.detailsGenre = "";
		this.outer.detailsComment = "";
		this.outer.detailsSource = this.item.source;
		Audioplayer_1602516496_53981c9a42.refreshTrackDetails(this.outer);
		this.outer.detailsRequested = true;
		this.outer.showDialog(2);
	}

	final Audioplayer_1602516496_53981c9a42 outer;
	final AudioItem item;
}
