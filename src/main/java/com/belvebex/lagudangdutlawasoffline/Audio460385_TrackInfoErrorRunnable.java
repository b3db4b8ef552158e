package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast.
 */
final class Audio460385_TrackInfoErrorRunnable implements Runnable
{
	final Audio460385 audio;
	
	@Override
	public final void run() {
		audio.removeDialog(Audio460385.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio460385_TrackInfoErrorRunnable(Audio460385 audio) {
		super();
		this.audio = audio;
	}
}
