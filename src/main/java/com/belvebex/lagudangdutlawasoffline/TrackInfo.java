package com.belvebex.lagudangdutlawasoffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one track; "" for a tag the file does not have.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source (used by the info tasks). */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
