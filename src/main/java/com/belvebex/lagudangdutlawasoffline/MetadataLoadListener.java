package com.belvebex.lagudangdutlawasoffline;

/**
 *
 * Callback that passes loaded metadata of an {@link AudioItem} on to the activity.
 *
 */
final class MetadataLoadListener implements StreamInfoTask.ItemListener {
    final Audio460394 outer;
    final AudioItem item;

    MetadataLoadListener(final Audio460394 outer, AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the track info for the item using {@code metadata}.
     */
    @Override
    public final void onStatsReceived(ListenerStats metadata) {
        outer.showTrackInfo(item, metadata);
    }

    /**
     * Remembers the failing URL when the result code is -3 or -1.
     */
    @Override
    public final void onResult(String url, int resultCode) {
        // Only result codes -3 and -1 record the URL; any other failure leaves lastBadUrl
        // unchanged.
        if(resultCode == -3 || resultCode == -1) {
            outer.lastBadUrl = url;
        }

    }
}
