package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

final class Audio460387_TrackInfoErrorRunnable implements Runnable {
	private final Audio460387 outer;

	Audio460387_TrackInfoErrorRunnable(final Audio460387 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// No track-info dialog is opened on this path.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
