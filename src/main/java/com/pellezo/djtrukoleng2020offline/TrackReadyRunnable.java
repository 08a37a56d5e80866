/*
 * Fills the activity's details with only the item's title and URL, blanking artist, album, year
 * and comment. It then restarts the countdown, refreshes the notification and swaps dialog 3 for
 * dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

final class TrackReadyRunnable implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackReadyRunnable(AudioplayerActivity owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelCountdownIfOn();
		owner.startCountdownIfOff();
		owner.detailsTitle = item.title;
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsYear = "";
		owner.detailsComment = "";
		owner.detailsUrl = item.url;
		owner.updateNotificationAsync();
		owner.showingDetails = true;
		owner.showDialog(2);
	}
}
