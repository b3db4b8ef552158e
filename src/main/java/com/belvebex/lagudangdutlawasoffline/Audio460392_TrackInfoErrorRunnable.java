package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in its place.
 */
final class Audio460392_TrackInfoErrorRunnable implements Runnable
{
    final Audio460392 outer;

    Audio460392_TrackInfoErrorRunnable(Audio460392 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
