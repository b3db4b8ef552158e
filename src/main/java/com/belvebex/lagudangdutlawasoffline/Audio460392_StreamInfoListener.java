package com.belvebex.lagudangdutlawasoffline;

/**
 * Passes stats for the captured item on to the activity through showTrackInfo.
 */
final class Audio460392_StreamInfoListener implements StreamInfoTask.ItemListener
{
    final Audio460392 outer;
    final AudioItem item;

    Audio460392_StreamInfoListener(Audio460392 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStatsReceived(ListenerStats stats)
    {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onResult(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the URL; other errors are dropped.
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadUrl = url;
    }
}
