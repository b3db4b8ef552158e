/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio460394 outer;

    TrackInfoErrorRunnable(final Audio460394 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
