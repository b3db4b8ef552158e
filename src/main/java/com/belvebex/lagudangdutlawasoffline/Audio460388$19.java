package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

final class Audio460388$19 implements Runnable {
	private final Audio460388 outer;

	Audio460388$19(final Audio460388 audio460388) {
		outer = audio460388;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No track-info dialog is opened on this path.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
