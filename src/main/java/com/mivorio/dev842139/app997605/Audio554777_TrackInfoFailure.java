/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev842139.app997605;

import android.widget.Toast;

final class Audio554777_TrackInfoFailure implements Runnable {
    final Audio554777 activity;

    Audio554777_TrackInfoFailure(Audio554777 mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
