/*
 * Runnable that removes dialog 3 from the MivorioActivity it holds and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app997605;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
        final MivorioActivity activity;

        TrackInfoErrorTask(MivorioActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
