package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio460390 owner;

	TrackInfoFailedRunnable(Audio460390 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed first, as in the success paths, before the toast is shown.
		owner.removeDialog(Audio460390.DIALOG_METADATA_PROGRESS);

		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
