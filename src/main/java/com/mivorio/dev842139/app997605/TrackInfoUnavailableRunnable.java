/*
 * A Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * obtained; it leaves the activity's pending fields as they are.
 */
package com.mivorio.dev842139.app997605;

import android.widget.Toast;

/*package*/ final class TrackInfoUnavailableRunnable implements Runnable
{
    final Audio554782 activity;

    /*package*/ TrackInfoUnavailableRunnable(final Audio554782 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
