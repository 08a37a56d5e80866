/*
 * Removes dialog 3 on the owning activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.pellezo.djtrukoleng2020offline;

import android.widget.Toast;

final class TrackFailedRunnable implements Runnable {
	final AudioplayerActivity owner;

	TrackFailedRunnable(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
