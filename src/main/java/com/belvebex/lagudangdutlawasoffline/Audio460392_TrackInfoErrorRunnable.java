package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast in its place.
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
        outer.removeDialog(Audio460392.PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
