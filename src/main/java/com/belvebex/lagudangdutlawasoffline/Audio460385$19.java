package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio460385$19 implements Runnable
{
	final Audio460385 audio;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	Audio460385$19(Audio460385 audio) {
		super();
		this.audio = audio;
	}
}
