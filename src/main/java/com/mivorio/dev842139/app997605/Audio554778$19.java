package com.mivorio.dev842139.app997605;

import android.widget.Toast;

final class Audio554778$19 implements Runnable {
	final Audio554778 activity;

	Audio554778$19(Audio554778 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so no dialog stays open when the lookup fails.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
