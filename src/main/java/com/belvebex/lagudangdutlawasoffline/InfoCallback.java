package com.belvebex.lagudangdutlawasoffline;

/**
 * Receives the tags read by AssetInfoTask or HttpInfoTask on the UI thread.
 */
public interface InfoCallback {

    /**
     * info is null when nothing could be read.
     */
    void onTrackInfo(TrackInfo info);
}
