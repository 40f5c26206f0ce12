package com.mivorio.dev842139.app997605;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio554641 activity;

    TrackInfoErrorTask(Audio554641 playlist) {
        this.activity = playlist;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
