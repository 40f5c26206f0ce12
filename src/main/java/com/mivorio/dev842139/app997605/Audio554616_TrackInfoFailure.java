/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev842139.app997605;

import android.widget.Toast;

final class Audio554616_TrackInfoFailure implements Runnable {
	final Audio554616 outer;

	Audio554616_TrackInfoFailure(final Audio554616 activity) {
		outer = activity;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
