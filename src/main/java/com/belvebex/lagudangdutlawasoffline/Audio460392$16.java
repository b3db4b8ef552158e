package com.belvebex.lagudangdutlawasoffline;

/**
 * Passes stats for the captured item on to the activity through showTrackInfo.
 */
final class Audio460392$16 implements StreamInfoTask.ItemListener
{
    final Audio460392 this$0;
    final AudioItem val$item;

    Audio460392$16(Audio460392 audio460392, AudioItem audioitem)
    {
        this.this$0 = audio460392;
        this.val$item = audioitem;
    }

    @Override
    public final void onStatsReceived(ListenerStats s)
    {
        this.this$0.showTrackInfo(this.val$item, s);
    }

    @Override
    public final void onResult(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the html; other errors are dropped.
        if (errorCode == -3 || errorCode == -1)
            this.this$0.lastBadHtml = html;
    }
}
