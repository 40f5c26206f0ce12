package com.mivorio.dev842139.app997605;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
        final Audio554636 activity;

        TrackInfoErrorTask(Audio554636 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
