/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pellezo.djtrukoleng2020offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1611712118_275a0119fa outer;
	TrackInfoErrorRunnable(Audioplayer_1611712118_275a0119fa outer) { this.outer = outer; }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG).show();
	}
}
