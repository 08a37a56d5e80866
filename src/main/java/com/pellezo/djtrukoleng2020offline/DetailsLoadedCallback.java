/*
 * Applies loaded track details to the activity: it copies the item's title and URL, plus artist,
 * album and year from trackInfo (blank when null), and clears the comment. It then refreshes the
 * notification, restarts the countdown and replaces dialog 3 with dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

final class DetailsLoadedCallback implements DetailsCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	DetailsLoadedCallback(AudioplayerActivity owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onDetailsLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelCountdownIfOn();
		owner.detailsTitle = item.title;
		if (trackInfo != null) {
			owner.detailsArtist = trackInfo.artist;
			owner.detailsAlbum = trackInfo.album;
			owner.detailsYear = trackInfo.year;
		} else {
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
			owner.detailsYear = "";
		}
		owner.detailsComment = "";
		owner.detailsUrl = item.url;
		owner.updateNotificationAsync();
		owner.showingDetails = true;
		owner.startCountdownIfOff();
		owner.showDialog(2);
	}
}
