package com.belvebex.lagudangdutlawasoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in its place.
 */
final class Audio460392$19 implements Runnable
{
    final Audio460392 this$0;

    Audio460392$19(Audio460392 audio460392)
    {
        this.this$0 = audio460392;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
